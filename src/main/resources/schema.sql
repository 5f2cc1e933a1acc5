-- PostgreSQL schema of one database of the server, shaped after what the statements of
-- statements.xml read and write. Loaded by scripts/db-setup.sh.

-- The company that owns the database (LinkingCache, one row).
CREATE TABLE IF NOT EXISTS empresa (
  nit varchar(20) PRIMARY KEY,
  dv varchar(2),
  razon_social varchar(200),
  tipo_contribuyente varchar(2),
  scheme_id varchar(4),
  establecimiento varchar(100),
  actividad varchar(20),
  direccion varchar(200),
  codigo_municipio varchar(10),
  ciudad varchar(100),
  codigo_departamento varchar(5),
  departamento varchar(100),
  nombre1 varchar(60),
  nombre2 varchar(60),
  apellido1 varchar(60),
  apellido2 varchar(60),
  nombre_contacto varchar(100),
  telefono_contacto varchar(30),
  email_contacto varchar(100),
  nota_contacto varchar(200)
);

-- The DIAN web service that the database sends to (LinkingCache, one row).
CREATE TABLE IF NOT EXISTS servicio_dian (
  url varchar(300),
  soap_action varchar(300),
  soap_action_test varchar(300)
);
