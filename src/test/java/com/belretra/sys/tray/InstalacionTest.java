/*
 * Runs install steps 1 to 4 through the tray menu against the local test CA, then reloads the
 * Windows-MY and Windows-ROOT key stores to check what was written. Each test first calls
 * Bandeja.almacenVacio, so it starts from an empty store folder and sees no entries left by other
 * tests. Forms are filled from the String arrays given to elegir, one array per form in order, and
 * a form that finds no array left is cancelled.
 */
package com.belretra.sys.tray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pasos 1 a 4 contra la CA de prueba de stubs/certia, con su solicitud 1001.
 */
public class InstalacionTest {

	/**
	 * Request number, PIN and password, in the order of the form's fields; the password is used
	 * again to read the installed private key.
	 */
	private static final String[] SOLICITUD = {"1001", "4321", "clave1001"};

	@BeforeClass
	public static void iniciar() throws Exception {
		Bandeja.iniciar();
	}

	@Test
	public void paso1YPaso2InstalanRaizEIntermedio() throws Exception {
		Bandeja.almacenVacio();
		assertEquals(Arrays.asList("Certificado instalado correctamente."), Bandeja.elegir("Paso 1"));
		assertNotNull(Bandeja.almacen("Windows-ROOT").getCertificateAlias(Bandeja.ca.raiz));
		assertEquals(Arrays.asList("Certificado instalado correctamente."), Bandeja.elegir("Paso 2"));
		KeyStore raiz = Bandeja.almacen("Windows-ROOT");
		assertNotNull(raiz.getCertificateAlias(Bandeja.ca.raiz));
		assertNotNull(raiz.getCertificateAlias(Bandeja.ca.intermedio));
	}

	@Test
	public void paso3InstalaElCertificadoConSuClavePrivada() throws Exception {
		Bandeja.almacenVacio();
		assertEquals(Arrays.asList("formulario", "¡Su certificado ha sido instalado correctamente!"),
				Bandeja.elegir("Paso 3", SOLICITUD));
		KeyStore my = Bandeja.almacen("Windows-MY");
		String alias = my.aliases().nextElement();
		assertTrue(my.isKeyEntry(alias));
		X509Certificate cert = (X509Certificate) my.getCertificate(alias);
		cert.verify(Bandeja.ca.intermedio.getPublicKey());

		Signature firma = Signature.getInstance("SHA256withRSA");
		// Signing with the stored key and verifying with the certificate shows that the entry
		// pairs the issued certificate with the key made during the install.
		firma.initSign((PrivateKey) my.getKey(alias, SOLICITUD[2].toCharArray()));
		firma.update(alias.getBytes());
		byte[] firmado = firma.sign();
		firma.initVerify(cert);
		firma.update(alias.getBytes());
		assertTrue(firma.verify(firmado));
	}

	@Test
	public void paso3RechazaPinErroneoYPideLosCamposVacios() throws Exception {
		Bandeja.almacenVacio();
		// Index 1 skips the "formulario" entry; with PIN 0000 the CA refuses the request, and
		// Windows-MY must stay empty.
		String mensaje = Bandeja.elegir("Paso 3", new String[] {"1001", "0000", "clave1001"}).get(1);
		assertTrue(mensaje.startsWith("Se produjo un error al descargar el certificado."));
		assertEquals(0, Bandeja.almacen("Windows-MY").size());

		// With an empty PIN the installer shows the required-fields message and opens the form
		// again; no array is left for that second form, so Bandeja cancels it, which gives the
		// last two messages.
		assertEquals(Arrays.asList("formulario", "Los campos:\n Pin, Contraseña y Numero de Solicitud son obligatorios",
				"formulario", "Operación Cancelada"), Bandeja.elegir("Paso 3", new String[] {"1001", "", "clave1001"}));
	}

	@Test
	public void paso4ListaElCertificadoDelPaso3() throws Exception {
		Bandeja.almacenVacio();
		Bandeja.elegir("Paso 3", SOLICITUD);
		assertEquals(Arrays.asList("Certificados encontrados:\n -Juan Pérez Soto"), Bandeja.elegir("Paso 4"));
	}
}
