package com.belretra.certificate.storage;

import com.belretra.sys.tray.Browser;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Storage 
{
	/**
	 * Returns the Windows-MY aliases that hold a private key: empty if there are none, null if the
	 * store cannot be read.
	 */
	public List<String> getCertificateList() {
		KeyStore ks;
		try {
			ProviderLoader pl = new ProviderLoader();
			ks = pl.loadWindowsProvider();

			Enumeration<String> en = ks.aliases();
			List<String> certificateList = new ArrayList<String>();

			String aliasKey = null;
			
			while (en.hasMoreElements()) {
				aliasKey = en.nextElement();
				
				if(ks.isKeyEntry(aliasKey))
				{
					System.out.println("aliaskey: "+aliasKey);
					certificateList.add(aliasKey);
				}else{
					System.out.println("No hay keyEntry");
				}
			}

			return certificateList;
		} catch (Exception e) {
			System.out.println("error cargando la lista de certificados");
			return null;
		}

	}
	
	/**
	 * Instala el certificado de respuesta de la CA, junto a la clave privada, en el almacen de windows
	 * 
	 * @param certResponse bytes con el certificado de respuesta de la CA
	 * @param keyPair par de llaves de la solicitud
	 * @param keyPassword password de la clave privada
	 * @param browser navegador del usuario
	 * @return true si el certificado fue instalado de forma correcta, false si no lo fue.
	 */
	public boolean instalarEnBrowser(byte[] certResponse, KeyPair keyPair, String keyPassword, String browser)
	{
		KeyStore ks;
		try
		{
			ProviderLoader pl= new ProviderLoader();
			ks= pl.loadWindowsProvider();

			CertificateFactory cf = CertificateFactory.getInstance("X.509",
					new BouncyCastleProvider());

			@SuppressWarnings("rawtypes")
			Collection c1 = cf.generateCertificates(new ByteArrayInputStream(
					certResponse));
	
			// An empty response does not stop here. The code below then throws and the method
			// returns false.
			if (c1.size() == 0) {
				System.out.println("ERR");
				System.out.println("no hay certificados en la respuesta");
			} else {
				System.out.println("OK");
				System.out.println("Certificados en respuesta: "+ c1.size());
			}
	
			@SuppressWarnings("rawtypes")
			Iterator i1 = c1.iterator();
			// The chain keeps the order of the response. setKeyEntry pairs the private key with
			// certs[0].
			X509Certificate[] certs = new X509Certificate[c1.size()];
	
			int count = 0;
			while (i1.hasNext()) {
				certs[count] = (X509Certificate) i1.next();
	
				System.out.println("certificado:\n" + certs[count].toString());
				count++;
			}
			
			// The Windows store is written as the entry is set, so no store() call follows.
			ks.setKeyEntry("", keyPair.getPrivate(), keyPassword.toCharArray(), certs);
	
			System.out.println(certs[0].getPublicKey());
			
			return true;
		}
		catch(Exception e)
		{
			JOptionPane.showMessageDialog(null, "Se produjo un error al descargar el certificado.\n Verifique su PIN, contraseña, número de solicitud y vuelva a intentar.");
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Instala el certificado root de la CA en el almacen raiz de windows
	 * 
	 * @param certResponse bytes con el certificado root de la CA
	 * @return true si el certificado fue instalado de forma correcta, false si no lo fue.
	 */
	public boolean instalarRaiz(byte[] certResponse)
	{
		KeyStore ks;
		try
		{
			ProviderLoader pl= new ProviderLoader();
			ks= pl.loadWindowsRootProvider();

			CertificateFactory cf = CertificateFactory.getInstance("X.509",
					new BouncyCastleProvider());

			@SuppressWarnings("rawtypes")
			Collection c1 = cf.generateCertificates(new ByteArrayInputStream(
					certResponse));
	
			if (c1.size() == 0) {
				System.out.println("ERR");
				System.out.println("no hay certificados en la respuesta");
			} else {
				System.out.println("OK");
				System.out.println("Certificados en respuesta: "+ c1.size());
			}
	
			@SuppressWarnings("rawtypes")
			Iterator i1 = c1.iterator();
			X509Certificate[] certs = new X509Certificate[c1.size()];
	
			int count = 0;
			while (i1.hasNext()) {
				certs[count] = (X509Certificate) i1.next();
	
				System.out.println("certificado:\n" + certs[count].toString());
				count++;
			}
			
			// Only the first certificate of the response goes into the root store, under a fixed
			// alias.
			ks.setCertificateEntry("Esign - Tributaria", certs[0]);
	
			System.out.println(certs[0].getPublicKey());
			
			return true;
		}
		catch(Exception e)
		{
			JOptionPane.showMessageDialog(null, "Se produjo un error al descargar e instalar el certificado.");
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Deletes the entry from the store named by Browser.EXPLORER_KS. Returns false on any failure.
	 */
	public boolean eliminarRegistroKs(String entry)
	{
		try
		{
			KeyStore ks;
			ks= KeyStore.getInstance(Browser.EXPLORER_KS);
			ks.load(null, null);
		    ks.deleteEntry(entry);
		}
		catch (Exception e)
		{
			System.out.println("No se pudo eliminar el registro");
			return false;
		}
		System.out.println("Borrado");
		return true;
	}
}
