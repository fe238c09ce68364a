package com.belretra.certificate.service.client;

import com.belretra.certificate.storage.Storage;
import com.belretra.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jce.netscape.NetscapeCertRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

public class EjbcaInstaller 
{	
	/**
	 * Creates an RSA key pair here, sends a signed request for its public key to the CA, then
	 * stores the returned certificates with the private key. The form always sends "FF", and
	 * browser only goes to storage.
	 */
	public void descargarCertEjbca(String passwordChallenge, String pin, String nSol, String browser) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException, InvalidKeyException, SignatureException {
		// Signing below uses BouncyCastle; adding a provider that is already installed has no
		// effect, so repeated calls are harmless.
		Security.addProvider(new BouncyCastleProvider());

		//Creacion de par de llaves
		KeyPair kp = crearLlaves();
		
		//Envuelvo la public key en una solicitud Netscape md5 con RSA, firmada con la 
		//private key
		AlgorithmIdentifier MD5_WITH_RSA = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5WithRSAEncryption);
		// "1234" is the challenge inside the request itself; passwordChallenge travels separately
		// as a form field.
		NetscapeCertRequest request = new NetscapeCertRequest("1234", MD5_WITH_RSA,kp.getPublic());
		// Must run before the DER encoding below, because the encoded structure carries this
		// signature.
		request.sign(kp.getPrivate());
		
		//Creacion Bytes de la solicitud
		byte[] signed = request.toASN1Object().getDEREncoded();
		// Holds the Base64 of the DER request built above, whatever the variable name says.
		String pkcs10Str = new String(Base64.encode(signed)); 
		System.out.println("pkcs10Str: "+pkcs10Str);
		
		System.out.println("nsol: "+nSol);
		
		//Envio los datos de la solicitud y el pass
		ByteArrayOutputStream resp = enviarDatosInstalacion(pkcs10Str, passwordChallenge, pin, nSol);
		// Null means the POST failed, and the user has already seen an error dialog.
		if(resp == null){
			System.out.println("error en la instalación");
			return;
		}
		
		//Escribir en registro
		Storage storage = new Storage();
		// The private key of this same pair must be stored with the certificate, so kp is kept
		// until here.
		boolean instalado = storage.instalarEnBrowser(resp.toByteArray(), kp, passwordChallenge, browser);

		if(instalado){
			System.out.println("certificado instalado");
			JOptionPane.showMessageDialog(null, "¡Su certificado ha sido instalado correctamente!");
		}else{
			System.out.println("error en la instalación");
		}
	}
	
	/**
	 * Hace un post al servicio de la CA con la solicitud y los datos de instalacion,
	 * y devuelve la respuesta con el certificado.
	 * 
	 * @param pkcs10Str solicitud firmada en Base64
	 * @param passwordChallenge password del certificado
	 * @param pin PIN del solicitante
	 * @param nroSolicitud numero de solicitud
	 * @return bytes de la respuesta, o null si no se pudo conectar con el servicio
	 */
	public ByteArrayOutputStream enviarDatosInstalacion(String pkcs10Str, String passwordChallenge, String pin, String nroSolicitud){
		ByteArrayOutputStream baos= null;
		try
		{
			// The endpoint can be overridden with the system property certia.url.instalador.
			String servlet = System.getProperty("certia.url.instalador", "https://ca.example/afesnp/DescargaInstalador");
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(servlet);
			List <NameValuePair> parametros = new ArrayList <NameValuePair>();
			parametros.add(new BasicNameValuePair("txt_pin", pin));
			parametros.add(new BasicNameValuePair("txt_pkcs10", pkcs10Str));
			parametros.add(new BasicNameValuePair("txt_pass", passwordChallenge));
			parametros.add(new BasicNameValuePair("txt_nro_sol", nroSolicitud));
			parametros.add(new BasicNameValuePair("navegador", "FF"));

			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(parametros);
			httpPost.setEntity(formEntity);
			HttpResponse response = httpClient.execute(httpPost);
			
			System.out.println(response.getStatusLine());

			// The body is read whatever the HTTP status, so an error page comes back as bytes and
			// only fails later, when certificates are parsed.
			baos = Utilities.streamToBaos(response.getEntity().getContent());
			// Runs only after the body has been fully copied into baos.
			httpClient.getConnectionManager().shutdown();
			System.out.println("RESPUESTA DEL POST: "+baos.toString());
			
			return baos;
		} 
		catch (Exception e) 
		{
			System.out.println("error obteniendo certificado de la CA");
			JOptionPane.showMessageDialog(null, "No se pudo establecer conexion con el servicio");
			
			return null;
		}
	}
	
	public KeyPair crearLlaves()
	{
		KeyPairGenerator kpg = null;
		try 
		{
			kpg = KeyPairGenerator.getInstance("RSA");
		} 
		catch (NoSuchAlgorithmException e) 
		{
			System.out.println("Error generando el par de llaves");
		} 
		// Keys are always 2048-bit RSA.
		kpg.initialize(2048);
	    KeyPair kp = kpg.generateKeyPair();
	    return kp;
	}
	
}
