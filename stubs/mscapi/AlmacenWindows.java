/*
 * Stand-in del almacen de certificados de Windows: los tipos de KeyStore "Windows-MY" y
 * "Windows-ROOT" que el JDK da en Windows con el proveedor SunMSCAPI, para usar el
 * instalador fuera de Windows. Se registra con stubs/mscapi/almacen.security.
 * Cada almacen es un archivo CaseExactJKS en la carpeta de la propiedad
 * "almacen.windows.dir" (por defecto ~/.almacen-windows), que se escribe con cada cambio.
 */
package mscapi;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.ProviderException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.Callable;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class AlmacenWindows extends Provider {

	public AlmacenWindows() {
		super("AlmacenWindows", "1.0", "Almacenes Windows-MY y Windows-ROOT en archivos");
		put("KeyStore.Windows-MY", My.class.getName());
		put("KeyStore.Windows-ROOT", Root.class.getName());
	}

	public static class My extends Almacen {
		public My() { super("Windows-MY"); }
	}

	public static class Root extends Almacen {
		public Root() { super("Windows-ROOT"); }
	}

	static class Almacen extends KeyStoreSpi {
		private static final char[] CLAVE = "almacen".toCharArray();
		private final String nombre;
		private File archivo;
		private KeyStore ks;

		Almacen(String nombre) {
			this.nombre = nombre;
		}

		private static <T> T con(Callable<T> accion) {
			try {
				return accion.call();
			} catch (Exception e) {
				throw new ProviderException(e);
			}
		}

		private void guardar() {
			con(() -> {
				archivo.getParentFile().mkdirs();
				try (OutputStream salida = new FileOutputStream(archivo)) {
					ks.store(salida, CLAVE);
				}
				return null;
			});
		}

		/** Como en Windows, instalar no reemplaza otro certificado: el alias vacio toma el CN del certificado, y uno ocupado, un numero. */
		private String aliasLibre(String alias, Certificate cert) throws Exception {
			if (alias.isEmpty()) {
				for (Rdn rdn : new LdapName(((X509Certificate) cert).getSubjectX500Principal().getName()).getRdns()) {
					if (rdn.getType().equalsIgnoreCase("CN")) {
						alias = rdn.getValue().toString();
					}
				}
			}
			String libre = alias;
			for (int n = 2; ks.containsAlias(libre) && !cert.equals(ks.getCertificate(libre)); n++) {
				libre = alias + " (" + n + ")";
			}
			return libre;
		}

		public void engineLoad(InputStream in, char[] password) {
			archivo = new File(System.getProperty("almacen.windows.dir", System.getProperty("user.home") + "/.almacen-windows"), nombre + ".jks");
			con(() -> {
				ks = KeyStore.getInstance("CaseExactJKS");
				if (archivo.exists()) {
					try (InputStream entrada = new FileInputStream(archivo)) {
						ks.load(entrada, CLAVE);
					}
				} else {
					ks.load(null, null);
				}
				return null;
			});
		}

		public void engineStore(OutputStream out, char[] password) {
			guardar();
		}

		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			con(() -> { ks.setKeyEntry(aliasLibre(alias, chain[0]), key, password, chain); return null; });
			guardar();
		}

		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			con(() -> { ks.setKeyEntry(aliasLibre(alias, chain[0]), key, chain); return null; });
			guardar();
		}

		/**
		 * Adding a certificate to Windows-ROOT here just writes the file, while on Windows adding
		 * a root certificate to the user's store first asks the user to confirm in a system
		 * dialog.
		 */
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			con(() -> { ks.setCertificateEntry(aliasLibre(alias, cert), cert); return null; });
			guardar();
		}

		public void engineDeleteEntry(String alias) {
			con(() -> { ks.deleteEntry(alias); return null; });
			guardar();
		}

		public Key engineGetKey(String alias, char[] password) {
			return con(() -> ks.getKey(alias, password));
		}

		public Certificate[] engineGetCertificateChain(String alias) {
			return con(() -> ks.getCertificateChain(alias));
		}

		public Certificate engineGetCertificate(String alias) {
			return con(() -> ks.getCertificate(alias));
		}

		public Date engineGetCreationDate(String alias) {
			return con(() -> ks.getCreationDate(alias));
		}

		public Enumeration<String> engineAliases() {
			return con(ks::aliases);
		}

		public boolean engineContainsAlias(String alias) {
			return con(() -> ks.containsAlias(alias));
		}

		public int engineSize() {
			return con(ks::size);
		}

		public boolean engineIsKeyEntry(String alias) {
			return con(() -> ks.isKeyEntry(alias));
		}

		public boolean engineIsCertificateEntry(String alias) {
			return con(() -> ks.isCertificateEntry(alias));
		}

		public String engineGetCertificateAlias(Certificate cert) {
			return con(() -> ks.getCertificateAlias(cert));
		}
	}
}
