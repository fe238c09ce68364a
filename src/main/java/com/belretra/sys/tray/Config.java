package com.belretra.sys.tray;

/**
 * Configuraciones para el uso interno de la aplicación.
 * 
 */
public class Config {
	
	/** Ruta del Certificado Intermedio. */
	public static String URL_INT_TRIBUTARIO = System.getProperty("certia.url.intermedio", "https://www.certia.example/certificados/Class2FirmaTributariaCA.cacert.cer");
	
	/** Ruta del Certificado Raiz. */
	public static String URL_ROOT = System.getProperty("certia.url.root", "https://www.certia.example/certificados/Class2RootCA.cacert.cer");
	

}
