/*
 * Spring configuration that loads bean definitions from applicationContext.xml on the classpath
 * and scans two packages for annotated components.
 */
package server;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;

@Configuration
@ImportResource(locations = { "classpath:applicationContext.xml" } )
@ComponentScan(basePackages = { "com.example.resource", "com.example.service" })
public class SpringConfig {

}
