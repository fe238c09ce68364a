package com.belretra.sys.tray;

/**
 * Lista de Navegadores.
 *
 */
public class Browser {
	
    /** Internet Explorer. */
    public static String EXPLORER = "Internet Explorer - Chrome";

    /** Mozilla. */
    public static String FIREFOX = "Mozilla Firefox";

    /** Google Chrome. */
    public static String CHROME = "Google Chrome";
    

    /** Nombre KeyStore de Explorer. */
    public static String EXPLORER_KS = "Windows-MY";
    
    /** Nombre KeyStore de Firefox. */
    public static String FIREFOX_KS = "PKCS11";
    
    /** Nombre KeyStore de Chrome. */
    public static String CHROME_KS = "Windows-MY";

}
