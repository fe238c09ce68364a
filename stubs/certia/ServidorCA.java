/*
 * Stand-in del sitio web y del servicio de la CA de Certia (las URLs de Config y de
 * EjbcaInstaller), para usar el instalador sin los servidores de Certia.
 * Servidor HTTP en localhost, en el puerto que se le da al iniciar (0: uno libre).
 * Al iniciar crea la CA raiz "Class 2 Root CA" y la intermedia "Class 2 Firma Tributaria CA";
 * las solicitudes que acepta estan en stubs/certia/solicitudes.txt.
 */
package certia;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.netscape.NetscapeCertRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public class ServidorCA {

	public final X509Certificate raiz;
	public final X509Certificate intermedio;
	private final PrivateKey claveIntermedio;
	private final Map<String, String[]> solicitudes = new HashMap<String, String[]>();
	private final HttpServer servidor;
	private long serie = 1;

	public ServidorCA(int puerto) throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair llavesRaiz = kpg.generateKeyPair();
		KeyPair llavesIntermedio = kpg.generateKeyPair();
		raiz = emitir("CN=Class 2 Root CA", llavesRaiz.getPublic(), null, llavesRaiz.getPrivate(), true);
		intermedio = emitir("CN=Class 2 Firma Tributaria CA", llavesIntermedio.getPublic(), raiz, llavesRaiz.getPrivate(), true);
		claveIntermedio = llavesIntermedio.getPrivate();

		// numero;pin;contraseña;titular
		for (String linea : Files.readAllLines(Paths.get("stubs/certia/solicitudes.txt"))) {
			if (!linea.isBlank() && !linea.startsWith("#")) {
				String[] fila = linea.split(";");
				solicitudes.put(fila[0], fila);
			}
		}

		final byte[] derRaiz = raiz.getEncoded();
		final byte[] derIntermedio = intermedio.getEncoded();
		servidor = HttpServer.create(new InetSocketAddress("localhost", puerto), 0);
		servidor.createContext("/certificados/Class2RootCA.cacert.cer", ex -> responder(ex, 200, derRaiz));
		servidor.createContext("/certificados/Class2FirmaTributariaCA.cacert.cer", ex -> responder(ex, 200, derIntermedio));
		servidor.createContext("/afesnp/DescargaInstalador", this::descargaInstalador);
		servidor.start();
	}

	public int puerto() {
		return servidor.getAddress().getPort();
	}

	private synchronized X509Certificate emitir(String sujeto, PublicKey clave, X509Certificate emisor, PrivateKey claveEmisor, boolean esCA) throws Exception {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.valueOf(serie++));
		gen.setSubjectDN(new X500Principal(sujeto));
		gen.setIssuerDN(emisor == null ? new X500Principal(sujeto) : emisor.getSubjectX500Principal());
		gen.setNotBefore(new Date(System.currentTimeMillis() - 60000L));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
		gen.setPublicKey(clave);
		gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
		gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(esCA));
		return gen.generate(claveEmisor, "BC");
	}

	/** Recibe el formulario de EjbcaInstaller.enviarDatosInstalacion y responde la cadena en PEM, o el motivo del rechazo. */
	private void descargaInstalador(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String par : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
			String[] kv = par.split("=", 2);
			form.put(URLDecoder.decode(kv[0], StandardCharsets.ISO_8859_1), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.ISO_8859_1) : "");
		}
		String[] fila = solicitudes.get(form.get("txt_nro_sol"));
		if (fila == null) {
			responder(ex, 404, "Numero de solicitud desconocido".getBytes());
			return;
		}
		if (!fila[1].equals(form.get("txt_pin")) || !fila[2].equals(form.get("txt_pass"))) {
			responder(ex, 403, "PIN o password incorrecto".getBytes());
			return;
		}
		try {
			NetscapeCertRequest solicitud = new NetscapeCertRequest(Base64.decode(form.get("txt_pkcs10")));
			if (!solicitud.verify(solicitud.getChallenge())) {
				responder(ex, 400, "La firma de la solicitud no verifica".getBytes());
				return;
			}
			X509Certificate cert = emitir("CN=" + fila[3], solicitud.getPublicKey(), intermedio, claveIntermedio, false);
			responder(ex, 200, (pem(cert) + pem(intermedio) + pem(raiz)).getBytes());
		} catch (Exception e) {
			responder(ex, 400, ("Solicitud invalida: " + e).getBytes());
		}
	}

	private static String pem(X509Certificate cert) throws Exception {
		return "-----BEGIN CERTIFICATE-----\n" + java.util.Base64.getMimeEncoder().encodeToString(cert.getEncoded())
				+ "\n-----END CERTIFICATE-----\n";
	}

	private static void responder(HttpExchange ex, int estado, byte[] cuerpo) throws IOException {
		ex.sendResponseHeaders(estado, cuerpo.length);
		try (OutputStream salida = ex.getResponseBody()) {
			salida.write(cuerpo);
		}
	}

	public static void main(String[] args) throws Exception {
		ServidorCA ca = new ServidorCA(Integer.parseInt(args[0]));
		System.out.println("CA de prueba en http://localhost:" + ca.puerto());
	}
}
