/*
 * Finds a Firefox profile under APPDATA and writes a SunPKCS11 config that points at it; the
 * static helpers chain folder, profiles.ini, profile path and config, and each returns null when
 * its step fails.
 */
package com.belretra.certificate.storage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class FireFox {

	public static File obtenerRutaProfiles(){
		File dirProfiles =  new File(new File(System.getenv("APPDATA")), "Mozilla/Firefox");
		// The folder must exist and hold at least one entry; list() gives null when it is not a
		// directory.
		if(dirProfiles.exists() && dirProfiles.list()!=null && dirProfiles.list().length!=0){
			return dirProfiles;
		}else{
			System.out.println("no se encontro la carpeta");
		}
		
		return null;
	}
	
	public static File obtenerArchivoIni(String dirProfiles){
		File iniFile = new File(dirProfiles, "profiles.ini");
		
		if(iniFile.exists() && iniFile.isFile()){
			return iniFile;
		}else{
			System.out.println("no se encuentra el archivo profiles");
		}
		
		return null;
	}

	public static String obtenerPathProfilesIni(String rutaIni){
		String line = "";
		String path = null;
		
		try {
	
			BufferedReader in = new BufferedReader(new FileReader(rutaIni));
					
			while ((line = in.readLine()) != null)
			{
				// Lowercasing matches the key in any case but also lowercases the returned path;
				// only the first Path= line is used.
				line=line.trim().toLowerCase();
				if(line.startsWith("path=")){
					String[] split = line.split("=");
					System.out.println("split 0:"+split[0]);
					System.out.println("split 1:"+split[1]);
					
					path = split[1];
					System.out.println("path: "+path);
					path = path.replace("/", "\\");
					break;
				}
			}
			in.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return path;
	}
	
	public static File crearConfig(String profileFolder){
		try{
			// Lines end with carriage returns; readOnly opens the profile's NSS database without
			// writing to it.
			String providerConfig = "name = NSS\r"
					+ "nssSecmodDirectory = " + profileFolder
					+ "\r" + "nssDbMode = readOnly\r"
					+ "nssModule = keystore\r";
			File temp = File.createTempFile("pattern", ".suffix");
			BufferedWriter out = new BufferedWriter(new FileWriter(temp));
			out.write(providerConfig);
			out.close();
	
			return temp;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
}
