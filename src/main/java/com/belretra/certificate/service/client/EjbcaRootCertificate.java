/*
 * Fetches a certificate with one HTTP GET to the given URI, returning the whole response body in
 * memory, or null after an error dialog if the request fails.
 */
package com.belretra.certificate.service.client;

import com.belretra.util.Utilities;

import java.io.ByteArrayOutputStream;

import javax.swing.JOptionPane;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class EjbcaRootCertificate 
{
	public ByteArrayOutputStream descargarCertificado(String uri) 
	{
		ByteArrayOutputStream baos= null;
		try
		{
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(uri);
			HttpResponse response = httpClient.execute(httpget);
			// The status code is not checked, so any response body, including an error page, is
			// returned as bytes.
			baos = Utilities.streamToBaos(response.getEntity().getContent());
			httpClient.getConnectionManager().shutdown();
			return baos;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			System.out.println("error obteniendo certificado de la CA");
			JOptionPane.showMessageDialog(null, "No se pudo establecer conexion con el servicio");
			return null;
		}
	}
}
