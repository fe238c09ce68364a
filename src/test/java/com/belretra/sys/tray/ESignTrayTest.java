/*
 * Checks the tray installer's icon, its menu labels and the texts its dialogs show, all through
 * Bandeja. Bandeja starts the program only while its static icon is unset, so every test class in
 * the same JVM shares one running installer, and it records each dialog message as the dialog
 * opens.
 */
package com.belretra.sys.tray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class ESignTrayTest {

	@BeforeClass
	public static void iniciar() throws Exception {
		Bandeja.iniciar();
	}

	@Test
	public void inicioPoneElIconoConSuMenu() {
		assertEquals("Certia Instalador de Certificados", Bandeja.icono.getToolTip());
		assertEquals(Arrays.asList("Paso 1 > Instalar Certificado Raíz Tributaria",
				"Paso 2 > Instalar Certificado Intermedio Tributario", "Paso 3 > Instalar Certificado Simple",
				"Paso 4 > Ver Certificado Instalado", "Ayuda", "Acerca de...", "Salir"), Bandeja.etiquetasMenu());
	}

	@Test
	public void ayudaAcercaDeYClickEnElIconoMuestranSusTextos() throws Exception {
		assertTrue(Bandeja.elegir("Ayuda").get(0).startsWith("Desde el menú de su instalador de Certificados"));
		assertTrue(Bandeja.elegir("Acerca de").get(0).startsWith("Certia S. A. – Entidad Certificadora."));
		// Firing the icon's own action listeners stands for a click on the icon itself, not on a
		// menu item; the messages come back in the order their dialogs opened.
		List<String> mensajes = Bandeja.disparar(Bandeja.icono.getActionListeners());
		assertTrue(mensajes.get(0).startsWith("Instalador de certificados:"));
	}

	@Test
	public void paso4SinCertificadosLoDice() throws Exception {
		Bandeja.almacenVacio();
		assertEquals(Arrays.asList("No se han encontrado certificados en el almacén."), Bandeja.elegir("Paso 4"));
	}
}
