package server.webserver.rndc;

import common.misc.settings.ServerConfigFileHandler;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.sql.SQLException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.ParseException;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.xml.sax.SAXException;

import server.businessrules.RunTransaction;
import server.database.sql.SQLBadArgumentsException;
import server.database.sql.SQLNotFoundException;

/**
 * <p>Title: RequestRNDC</p>
 * <p>Description: Clase que recibe las peticiones</p>
 */

public class RequestRNDC extends Thread{

    private SocketChannel sock;
    private int idTipo = 0;
    private int idProceso = 0;
    private  String idTransaction;
    private Element subargs;
    private Element raiz;
    
    private final int PR_REGISTRO_INFO_CARGA		= 1;/*
							    * Utilizado para reportar la información de las cargas que
							    * se van a transportar en el vehículo usando Remesas o Manifiestos
							    */
    private final int PR_EXPIDE_REMESA			= 3;/*
							    * Utilizado para generar la Remesa para el transporte de una carga
							    */
    private final int PR_EXPIDE_MANIFIESTO		= 4;/*
							    * Transacción que permite emitir el Manifiesto que ampara el transporte de una carga
							    */
    private final int PR_CUMPLIR_REMESA			= 5;/*
							    * Transacción que permite el cumplimiento de la remesa emitida por el RNDC
							    */
    private final int PR_CUMPLIR_MANIFIESTO		= 6;/*
							    * Transacción que permite el cumplimiento del manifiesto
							    */
    private final int PR_ANULA_INFO_CARGA		= 7;/*
							    * Transacción para la anulación de la carga reportada que no se requiere
							    */
    private final int PR_ANULA_INFO_VIAJE		= 8;/*
							    * Transacción para la anulación del viaje creado por el RNDC
							    */
    private final int PR_ANULA_REMESA			= 9;/*
							    * Transacción para la anulación del documento remesa por el RNDC
							    */
    private final int PR_UDPATE_TERCERO			= 11;/*
							    * Esta transacción se debe utilizar cuando alguno de sus datos
							    * debe ser actualizado en el RNDC
							    */
    private final int PR_UPDATE_VEHICULO 			= 12;/*
							    * Esta transacción se debe utilizar cuando alguno de sus datos
							    * debe ser actualizado en el RNDC
							    */
    private final int PR_DICCIONARIO_DATOS			= 17;/*
							    * Envía un código y se espera la descripción al usuario
							    */
    private final int PR_DICCIONARIO_ERRORES		= 27;/*
							    * Envía un código y se espera la descripción al usuario
							    */
    private final int PR_ANULA_MANIFIESTO			= 32;/*
							    * Transacción para anular un manifiesto
							    */
    
    public RequestRNDC(Element raiz,SocketChannel sock) {
	this.sock = sock;
	this.raiz = raiz;
    }

    /**
     * Parsing happens here, on the request's own thread, not in the constructor. idtipo, idproceso
     * and idtransaction must be present. A missing child or a non-numeric id throws outside the
     * try below, so no error reply reaches the client.
     */
    @Override
    public void run() {

	this.idTipo 		= Integer.parseInt(raiz.getChild("idtipo").getValue());
	this.idProceso 		= Integer.parseInt(raiz.getChild("idproceso").getValue());
	this.idTransaction	= raiz.getChild("idtransaction").getValue();
	this.subargs        = raiz.getChild("subargs");
	
	// The consumer always uses the web database from the server configuration, never one named in
	// the request.
	ConsumerRNDCWS rndc = new ConsumerRNDCWS(ServerConfigFileHandler.getDbWeb(),subargs,sock,idTransaction);
    
	try{
	    
	    // Only the listed processes are dispatched. 7, 8, 17, 27 and any unknown value match no
	    // case and send no reply.
	    switch (idProceso){
		case PR_REGISTRO_INFO_CARGA:
		    rndc.sendInfoCarga();
		break;
		case PR_EXPIDE_REMESA:
		    rndc.sendRemesaTerrestre();
		break;
		case PR_EXPIDE_MANIFIESTO:
		    rndc.sendManifiestoCarga();
		break;
		case PR_CUMPLIR_REMESA:
		    rndc.sendCumplirRemesaTerrestre();
		break;
		case PR_CUMPLIR_MANIFIESTO:
		    rndc.sendCumplirManifiestoCarga();
		break;
		case PR_ANULA_REMESA:
		    rndc.sendAnulaRemesaTerrestre();
		break;
		case PR_UDPATE_TERCERO:
		    rndc.sendUpdateTercero();
		break;
		case PR_UPDATE_VEHICULO:
		    rndc.sendUpdateVehiculo();
		break;
		case PR_ANULA_MANIFIESTO:
		    rndc.sendAnulaManifiestoCarga();
		break;
	    }
	
	}catch(ParseException | SQLNotFoundException | SQLBadArgumentsException | SQLException | IOException
		| ParserConfigurationException | SAXException | JDOMException | java.text.ParseException e){
	    // Every checked failure from any process is printed and returned to the client with code
	    // "00" and the exception message; the thread then ends normally.
	    e.printStackTrace();
	    System.out.println("Error registrando el tercero en RNDC....");
	    RunTransaction.errorMessage(sock, "00", e.getMessage());
	}
	
    }
    
}
