/*
 * Runs a system-tray menu that guides a user through installing certificates in four numbered
 * steps, plus help, about and exit items. Steps 1 and 2 download a CA certificate from a URL in
 * Config with EjbcaRootCertificate and hand the bytes to Storage.instalarRaiz. Step 3 opens
 * InstallWizard, and step 4 lists what Storage.getCertificateList returns. main only logs the
 * local address and then builds the tray. The listeners share no state beyond the final tray and
 * trayIcon they capture, and the items that do work create new helper objects on every click.
 */
package com.belretra.sys.tray;

import com.belretra.certificate.service.client.EjbcaRootCertificate;
import com.belretra.certificate.storage.Storage;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Clase principal para el funcionamiento de la Aplicacion TrayIcon.
 *
 */
public class ESignTray {
	
	
	/**
	 * Metodo Main.
	 */
    public static void main(String[] args) {
    	// ip stays null if the local host lookup fails, so the next log line prints "null" instead
    	// of stopping start-up.
    	InetAddress ip = null;
		try {
			ip = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			e.getMessage();
		}
		System.out.println("iniciando Certia TrayIcon");
		System.out.println("invocado desde la ip = " + (ip != null ? ip.getHostAddress() : null));
        // main returns right after the tray is built; from then on everything runs from AWT action
        // events until the exit item calls System.exit.
        new ESignTray().createAndShowGUI();
    }
	
	/**
	 * Dibuja la aplicacion dentro de la bandeja del sistema.
	 */
	private void createAndShowGUI() {
		
        // The menu and all listeners are built only when the platform has a system tray; otherwise
        // the else branch just reports it and nothing stays running.
        if (SystemTray.isSupported()) {
            // getResource resolves the name relative to this class's package, so the image has to
            // sit beside the class on the classpath.
            URL url = this.getClass().getResource("icono_instalador.png");
                Image image = Toolkit.getDefaultToolkit().getImage(url);
          PopupMenu popup = new PopupMenu();
          // Declared final because the anonymous listeners below capture it: the installer item
          // passes it to the wizard, and the exit item removes it.
          final TrayIcon trayIcon =
              new TrayIcon(image);
          // Also captured by the exit listener, which needs the same tray instance to remove the
          // icon.
          final SystemTray tray = SystemTray.getSystemTray();
            // Menu para instalar certificado simple
          MenuItem instalador = new MenuItem("Paso 3 > Instalar Certificado Simple");
          MenuItem viewStoreItem = new MenuItem("Paso 4 > Ver Certificado Instalado");
            MenuItem helpItem = new MenuItem("Ayuda");
            MenuItem aboutItem = new MenuItem("Acerca de...");
          MenuItem exitItem = new MenuItem("Salir");
            // The steps are created out of order here; the popup.add calls below fix the visible
            // order as steps 1 to 4, then help, about and exit.
            MenuItem certRaiz = new MenuItem("Paso 1 > Instalar Certificado Raíz Tributaria");
            MenuItem certInterTributario = new MenuItem("Paso 2 > Instalar Certificado Intermedio Tributario");

            
            
            // Adds each item in display order with a separator between each pair, so the seven
            // items are split into seven single-item groups.
            popup.add(certRaiz);
            popup.addSeparator();
            popup.add(certInterTributario);
            popup.addSeparator();
            popup.add(instalador);
            popup.addSeparator();
            popup.add(viewStoreItem);
            popup.addSeparator();
            popup.add(helpItem);
            popup.addSeparator();
            popup.add(aboutItem);
            popup.addSeparator();
            popup.add(exitItem);
            
          trayIcon.setPopupMenu(popup);
            trayIcon.setToolTip("Certia Instalador de Certificados");
            
          // The balloon message is shown only after tray.add succeeds. If add throws, the method
          // returns before any listener is registered, so no menu item does anything.
          try {
              tray.add(trayIcon);
                trayIcon.displayMessage("Certia", "El instalador está disponible, puede\nacceder a sus funciones haciendo\nclick derecho sobre este icono", TrayIcon.MessageType.INFO);
          } catch (AWTException e) {
                System.out.println("Error en el programa (TrayIcon)");
                return;
          }
          // This listener is on the icon itself, not a menu item. It fires on the platform's
          // default icon action and only points the user to the right-click menu.
          trayIcon.addActionListener(new ActionListener() {
           @Override
              public void actionPerformed(ActionEvent e) {
                    JOptionPane.showMessageDialog(null, "Instalador de certificados: \nPara realizar las operaciones de instalación de su certificado haga click \nhaga click derecho sobre el icono de Certia en la barra de tareas.");         
           }
          });
          aboutItem.addActionListener(new ActionListener() {
              @Override
              public void actionPerformed(ActionEvent e) {
                  JOptionPane.showMessageDialog(null, "Certia S. A. – Entidad Certificadora. \nDesarrollado por Certia S. A. 2013 \nVersión 2.0.2", "Acerca de...", JOptionPane.INFORMATION_MESSAGE);         
              }
          });
          // openInstaller declares several checked security exceptions; any exception reaching
          // here is printed and turned into one generic error dialog. The trayIcon is passed so
          // the wizard can post a balloon before the download.
          instalador.addActionListener(new ActionListener() {
           @Override
              public void actionPerformed(ActionEvent e) {
                    InstallWizard iw = new InstallWizard();
                    try {
                        iw.openInstaller(trayIcon);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        JOptionPane.showMessageDialog(null, "Error en la instalacion del certificado.", "Certificado", JOptionPane.ERROR_MESSAGE);
                    }
                    
           }
          });
          
          viewStoreItem.addActionListener(new ActionListener() {
           @Override
              public void actionPerformed(ActionEvent e) {
                  // A new Storage on every click, so the list reflects the store at that moment
                  // rather than at start-up.
                  Storage storage = new Storage();
                  List<String> certificateList = storage.getCertificateList();
                  // Builds one "\n -" line per entry; for entries A and B the text becomes
                  // "Certificados encontrados:\n -A\n -B". An empty list goes to the "not found"
                  // message instead.
                  if (certificateList.size() > 0) {
                    String concat = "Certificados encontrados:"; 
                    for (String string : certificateList) {
                        concat = concat + "\n -" + string;
                    }
                    JOptionPane.showMessageDialog(null, concat, "Certificados", JOptionPane.INFORMATION_MESSAGE);     
                  } else {
                      JOptionPane.showMessageDialog(null, "No se han encontrado certificados en el almacén.", "Certificados", JOptionPane.INFORMATION_MESSAGE);
                  }
                                      
           }
            });
          // menu salir
          exitItem.addActionListener(new ActionListener() {
           @Override
              public void actionPerformed(ActionEvent e) {
                  System.out.println("Programa finalziado");
                  // The icon is removed before System.exit so the tray is cleared before the
                  // process ends.
                  tray.remove(trayIcon);
                    System.exit(0);
           }
          });
          
          // menu Ayuda
          helpItem.addActionListener(new ActionListener() {
              @Override
              public void actionPerformed(ActionEvent e) {
                  JOptionPane.showMessageDialog(null,
                          "Desde el menú de su instalador de Certificados, debe hacer clic en la opción \"Instalar\" \n" +
                          "e ingresar los datos que ahí se solicitan: \n\n"+
                          "•   PIN: Entregado a través de correo electrónico.\n" +
                          "•   Contraseña: Creado en el Paso 1 del proceso de solicitud y compra de su \n" +
                          "      Certificado de Firma Electrónica.\n" +
                          "•   Número de Solicitud: Entregado a través de correo electrónico.\n" + 
                          "•   Navegador: Corresponde al navegador que esté utilizando.",
                          "Ayuda", JOptionPane.INFORMATION_MESSAGE);         
              }
          });
          
          
          // Menu instalar certificado intermedio
          certInterTributario.addActionListener(new ActionListener() {
              @Override
              public void actionPerformed(ActionEvent e) {
                  // Config reads this from the certia.url.intermedio system property when the
                  // class loads and falls back to its built-in default, so the URL can be
                  // overridden with -D at launch.
                  String uri = Config.URL_INT_TRIBUTARIO;
                  Storage storage = new Storage();
                  EjbcaRootCertificate rootCert = new EjbcaRootCertificate();
                  ByteArrayOutputStream descargarCertificado = rootCert.descargarCertificado(uri);
                  // The intermediate certificate goes through the same instalarRaiz call as the
                  // root one. Its boolean result alone picks the success or the error dialog.
                  boolean instalado = storage.instalarRaiz(descargarCertificado.toByteArray());
                  if (instalado) {
                      JOptionPane.showMessageDialog(null, "Certificado instalado correctamente.", "Certificado Intermedio", JOptionPane.INFORMATION_MESSAGE);
                  } else {
                      JOptionPane.showMessageDialog(null, "Error en la instalacion del certificado.", "Certificado Intermedio", JOptionPane.ERROR_MESSAGE);                    
                  }
              }
          });
          // Menu instalar Certificado raiz
          certRaiz.addActionListener(new ActionListener() {
              @Override
              public void actionPerformed(ActionEvent e) {
                  // Same download-and-install flow as step 2, but with the root URL (system
                  // property certia.url.root or Config's default).
                  String uri = Config.URL_ROOT;
                  Storage storage = new Storage();
                  EjbcaRootCertificate rootCert = new EjbcaRootCertificate();
                  ByteArrayOutputStream descargarCertificado = rootCert.descargarCertificado(uri);
                  boolean instalado = storage.instalarRaiz(descargarCertificado.toByteArray());
                  if (instalado) {
                      JOptionPane.showMessageDialog(null, "Certificado instalado correctamente.", "Certificado Raíz", JOptionPane.INFORMATION_MESSAGE);
                  } else {
                      JOptionPane.showMessageDialog(null, "Error en la instalacion del certificado.", "Certificado Raíz", JOptionPane.ERROR_MESSAGE);                    
                  }
              }
          });
          
        } else {
            // Reported both on the console and in a dialog; main then returns with no tray icon.
            System.out.println("Aplicacion no soportada por el SO");
            JOptionPane.showMessageDialog(null, "La aplicación no está soportada por su Sistema Operativo.");
        }
    }
}
