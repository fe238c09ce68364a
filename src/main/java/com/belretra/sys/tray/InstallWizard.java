/*
 * Shows a modal form for request number, PIN, password and browser, and passes the trimmed values
 * to EjbcaInstaller.descargarCertEjbca. If any of the three text fields is blank, it warns and
 * calls openInstaller again with the same trayIcon, which shows a new, empty form. The trayIcon is
 * used only to post a balloon before the download starts. Cancel, or closing the dialog, shows a
 * cancelled message and installs nothing.
 */
package com.belretra.sys.tray;

import com.belretra.certificate.service.client.EjbcaInstaller;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.TrayIcon;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Visual para el Instalador de Certificado.
 *
 */
public class InstallWizard {
	
	/**
	 * Permite la instalacion del certificado simple.
	 * 
	 * @param trayIcon : Icono de la bandeja donde se muestran los avisos
	 */
	public void openInstaller(final TrayIcon trayIcon) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException, SignatureException {
		// ingresa datos de solicitud
		final JTextField fieldPin = new JTextField(10);
		final JPasswordField fieldPass = new JPasswordField(10);
		final JTextField fieldNSol = new JTextField(10);
		// Only Browser.EXPLORER is offered, so index 0 selects it and the browser passed to the
		// installer is always that string.
		String[] browserList = {Browser.EXPLORER};
		JComboBox browserBox = new JComboBox(browserList); 
		browserBox.setSelectedIndex(0);
		
		
	JPanel installPanel = new JPanel();
		installPanel.setLayout(new GridBagLayout());
		// One constraints object is reused for every cell, with labels in column 0 and inputs in
		// column 1 on rows 0 to 3. This works because GridBagLayout keeps its own copy of the
		// constraints on each add.
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3, 3, 3, 3);
		c.anchor = GridBagConstraints.WEST;
		
		c.gridx = 0;
		c.gridy = 0;
		installPanel.add(new JLabel("Nro Solicitud:"), c);
		c.gridx = 1;
		c.gridy = 0;
		installPanel.add(fieldNSol, c);

		c.gridx = 0;
		c.gridy = 1;
		installPanel.add(new JLabel("Pin:"), c);
		c.gridx = 1;
		c.gridy = 1;
		installPanel.add(fieldPin, c);

		c.gridx = 0;
		c.gridy = 2;
		installPanel.add(new JLabel("Contraseña:"), c);
		c.gridx = 1;
		c.gridy = 2;
		installPanel.add(fieldPass, c);
		
		c.gridx = 0;
		c.gridy = 3;
		installPanel.add(new JLabel("Navegador:"), c);
		c.gridx = 1;
		c.gridy = 3;
		installPanel.add(browserBox, c);
		
		// Blocks until the dialog closes; OK_OPTION comes back only for the OK button, while
		// cancel or closing the window falls through to the else branch.
		int result = JOptionPane.showConfirmDialog(null, installPanel,
				"Instalación de Certificado Certia", JOptionPane.OK_CANCEL_OPTION);
		if (result == JOptionPane.OK_OPTION) {  // Revisa la opcion presionada
			boolean retornar = false;
			// PIN and request number are rejected when blank after trimming. The password is
			// rejected only when it has zero length, so an all-space password passes this check
			// and is trimmed later.
			if (fieldPin.getText() == null || fieldPin.getText().trim().equals("")) {
				retornar = true;
			}
			if (fieldPass.getPassword() == null || fieldPass.getPassword().length == 0) {
				retornar = true;
			}
			if (fieldNSol.getText() == null || fieldNSol.getText().trim().equals("")){
				retornar = true;
			}
			// The nested call runs a whole new form before returning here. retornar is still true
			// afterwards, so the download block below is skipped for this outer call.
			if (retornar) {
				JOptionPane.showMessageDialog(null, "Los campos:\n Pin, Contraseña y Numero de Solicitud son obligatorios");
				openInstaller(trayIcon);
			} if (!retornar) {
					trayIcon.displayMessage("Certia", 
						"Obteniendo Certificado: \n La aplicación le informará cuando \n el proceso haya terminado",
                               TrayIcon.MessageType.INFO);
				System.out.println(fieldNSol.getText());
				System.out.println(browserBox.getSelectedItem());
				EjbcaInstaller si = new EjbcaInstaller();
				// Arguments go as password, PIN, request number, then browser; the password
				// characters are turned into a String and trimmed like the other fields.
				si.descargarCertEjbca(new String(fieldPass.getPassword()).trim(), fieldPin.getText().trim() , fieldNSol.getText().trim(), (String) browserBox.getSelectedItem());

			}
		} else {
			JOptionPane.showMessageDialog(null, "Operación Cancelada");
		}
	}

}
