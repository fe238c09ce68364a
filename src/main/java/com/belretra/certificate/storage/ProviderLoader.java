package com.belretra.certificate.storage;

import java.lang.reflect.Constructor;
import java.security.KeyStore;
import java.security.Provider;

public class ProviderLoader 
{
	/**
	 * Carga el proveedor de la store de windows
	 */
	public KeyStore loadWindowsProvider()
	{	
		KeyStore ks= null;
		try
		{
			ks= KeyStore.getInstance("Windows-MY");
			ks.load(null, null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.out.println("Se produjo un error cargando el almacen de windows");
		}
		return ks;
	}
	
	public KeyStore loadWindowsRootProvider()
	{	
		KeyStore ks= null;
		try
		{
			ks= KeyStore.getInstance("Windows-ROOT");
			ks.load(null, null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.out.println("Se produjo un error cargando el almacen de windows");
		}
		return ks;
	}
	
	public KeyStore loadFirefoxProvider(){
		KeyStore ks=null;
		try
		{
			Constructor c = Class.forName("sun.security.mscapi.SunMSCAPI").getConstructor();
			Provider provider = (Provider)c.newInstance();
		    ks = KeyStore.getInstance("PKCS11",provider);	    
		    ks.load(null, null);
			
		}
		catch(Exception e)
		{
			String cadenaError= e.getMessage();
			System.out.println("Se produjo un error cargando el almacen de windows");
		}
		return ks;
	}
	
}
