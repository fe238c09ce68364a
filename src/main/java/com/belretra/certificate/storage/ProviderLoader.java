/*
 * Opens key stores through JCA: the Windows personal and root stores by their SunMSCAPI type
 * names, and the Firefox store through SunPKCS11. Each method calls load(null, null), or prints
 * the error and returns what ks holds, which is null if creation failed.
 */
package com.belretra.certificate.storage;

import java.io.File;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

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
			File dirProfiles = FireFox.obtenerRutaProfiles();
			String perfil = FireFox.obtenerPathProfilesIni(FireFox.obtenerArchivoIni(dirProfiles.getPath()).getPath());
			// configure returns a provider bound to the temp config file; a null anywhere in the
			// FireFox chain throws into the catch, so null comes back.
			Provider provider = Security.getProvider("SunPKCS11").configure(FireFox.crearConfig(new File(dirProfiles, perfil).getPath()).getPath());
		    ks = KeyStore.getInstance("PKCS11",provider);	    
		    ks.load(null, null);
			
		}
		catch(Exception e)
		{
			System.out.println("Se produjo un error cargando el almacen de windows");
		}
		return ks;
	}
	
}
