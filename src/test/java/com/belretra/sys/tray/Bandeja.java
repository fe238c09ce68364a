package com.belretra.sys.tray;

import certia.ServidorCA;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Inicia el instalador como lo hace el usuario (ESignTray.main), con la CA de prueba de stubs/,
 * y responde cada dialogo que abre.
 */
class Bandeja {

	static ServidorCA ca;
	static TrayIcon icono;
	private static final List<String> mensajes = new CopyOnWriteArrayList<String>();
	private static final Queue<String[]> formularios = new ConcurrentLinkedQueue<String[]>();

	/**
	 * Both test classes call this, so it must stay idempotent: a second ESignTray.main would add
	 * another tray icon, and getTrayIcons()[0] could then pick either one.
	 */
	static synchronized void iniciar() throws Exception {
		if (icono != null) {
			return;
		}
		// trayer puede tardar en tomar la bandeja del sistema
		for (int i = 0; i < 100 && !SystemTray.isSupported(); i++) {
			Thread.sleep(100);
		}
		// Port 0 takes any free port. The three URLs are set before ESignTray.main starts, so they
		// point at this local CA.
		ca = new ServidorCA(0);
		String url = "http://localhost:" + ca.puerto();
		System.setProperty("certia.url.root", url + "/certificados/Class2RootCA.cacert.cer");
		System.setProperty("certia.url.intermedio", url + "/certificados/Class2FirmaTributariaCA.cacert.cer");
		System.setProperty("certia.url.instalador", url + "/afesnp/DescargaInstalador");
		// Registered before main, so dialogs opened during startup are answered too.
		Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
			if (e.getID() == WindowEvent.WINDOW_OPENED) {
				responder((Window) e.getSource());
			}
		}, AWTEvent.WINDOW_EVENT_MASK);
		ESignTray.main(new String[0]);
		// Assumes this installer's icon is the only one in the tray.
		icono = SystemTray.getSystemTray().getTrayIcons()[0];
	}

	/** Anota el mensaje del dialogo y lo cierra; un formulario se llena con los datos que siguen, o se cancela si no quedan. */
	private static void responder(Window ventana) {
		for (JOptionPane panel : buscar(ventana, JOptionPane.class)) {
			Object valor = JOptionPane.OK_OPTION;
			// A String message is a plain dialog. Any other message is treated as a form and takes
			// the next entry from formularios.
			if (panel.getMessage() instanceof String) {
				mensajes.add((String) panel.getMessage());
			} else {
				mensajes.add("formulario");
				String[] datos = formularios.poll();
				List<JTextField> campos = buscar(panel, JTextField.class);
				// Fields are filled in the order buscar finds them. More values than fields throws
				// IndexOutOfBoundsException.
				for (int i = 0; datos != null && i < datos.length; i++) {
					campos.get(i).setText(datos[i]);
				}
				// With no data left the form is cancelled, so a form reopened after an error ends
				// the action.
				if (datos == null) {
					valor = JOptionPane.CANCEL_OPTION;
				}
			}
			final Object respuesta = valor;
			// Deferred so the dialog finishes opening before setValue closes it. The modal dialog
			// keeps pumping events, so this runs while the listener still waits.
			SwingUtilities.invokeLater(() -> panel.setValue(respuesta));
		}
	}

	/**
	 * Depth-first in component order. It does not descend into a component that already matches.
	 */
	private static <T> List<T> buscar(Container contenedor, Class<T> tipo) {
		List<T> hallados = new ArrayList<T>();
		for (Component hijo : contenedor.getComponents()) {
			if (tipo.isInstance(hijo)) {
				hallados.add(tipo.cast(hijo));
			} else if (hijo instanceof Container) {
				hallados.addAll(buscar((Container) hijo, tipo));
			}
		}
		return hallados;
	}

	static List<String> etiquetasMenu() {
		List<String> etiquetas = new ArrayList<String>();
		PopupMenu menu = icono.getPopupMenu();
		for (int i = 0; i < menu.getItemCount(); i++) {
			// AWT separators are items labelled "-".
			if (!menu.getItem(i).getLabel().equals("-")) {
				etiquetas.add(menu.getItem(i).getLabel());
			}
		}
		return etiquetas;
	}

	/** Elige la opcion del menu que empieza con la etiqueta; los datos llenan, en orden, los formularios que abre. */
	static List<String> elegir(String etiqueta, String[]... datos) throws Exception {
		PopupMenu menu = icono.getPopupMenu();
		for (int i = 0; i < menu.getItemCount(); i++) {
			MenuItem item = menu.getItem(i);
			// The first item in menu order whose label starts with the text wins.
			if (item.getLabel().startsWith(etiqueta)) {
				return disparar(item.getActionListeners(), datos);
			}
		}
		throw new IllegalArgumentException(etiqueta);
	}

	/** Dispara los oyentes en el hilo de eventos, como lo hace un click, y devuelve los mensajes de los dialogos que se abrieron. */
	static List<String> disparar(ActionListener[] oyentes, String[]... datos) throws Exception {
		// Cleared first, so the result holds only dialogs from this action.
		mensajes.clear();
		formularios.clear();
		formularios.addAll(Arrays.asList(datos));
		// Modal dialogs block inside the listeners until responder closes them, so every message
		// is recorded when this returns.
		SwingUtilities.invokeAndWait(() -> {
			for (ActionListener oyente : oyentes) {
				oyente.actionPerformed(new ActionEvent(icono, ActionEvent.ACTION_PERFORMED, null));
			}
		});
		return new ArrayList<String>(mensajes);
	}

	/** Apunta los almacenes de Windows a una carpeta nueva y vacia. */
	static void almacenVacio() throws Exception {
		Files.createDirectories(Paths.get("target"));
		// A new directory on each call, so stores loaded afterwards start empty.
		System.setProperty("almacen.windows.dir", Files.createTempDirectory(Paths.get("target"), "almacen").toString());
	}

	static KeyStore almacen(String tipo) throws Exception {
		KeyStore ks = KeyStore.getInstance(tipo);
		// A new instance on each call, loaded after the installer acted, so it shows what was
		// written.
		ks.load(null, null);
		return ks;
	}
}
