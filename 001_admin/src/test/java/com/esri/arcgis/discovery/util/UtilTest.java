/*
 * Collects small checks of utility classes. It covers RSACrypto round trips through exported keys,
 * XPathQueryBuilder output, and ZipUtil round trips that also refuse entries leading out of the
 * target folder. It also covers ServiceNameBuilder building, splitting and validating names,
 * IPUtil's local host test, PathFinder paths under the home property, and XMLUtil's lookup of
 * child text.
 */
package com.esri.arcgis.discovery.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.security.GeneralSecurityException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void rsaRoundTripThroughExportedKeysAndWrongKeyFails() throws Exception {
		RSACrypto keys = new RSACrypto();
		// A second instance rebuilt from the exported encoded keys must have the same modulus and
		// decrypt what the first encrypted.
		RSACrypto imported = new RSACrypto(keys.getEncodedPublicKey(), keys.getEncodedPrivateKey());
		assertEquals(keys.getModulus(), imported.getModulus());
		assertEquals("10001", imported.getPublicExponent());
		assertEquals("p@ss word", imported.decrypt(keys.encrypt("p@ss word")));
		try {
			// A new RSACrypto has its own key pair, so decrypting the first one's ciphertext
			// throws GeneralSecurityException.
			new RSACrypto().decrypt(keys.encrypt("p@ss word"));
			fail("decrypted with another key");
		} catch (GeneralSecurityException expected) {
		}
	}

	@Test
	public void xpathBuilderProducesPaths() {
		// ANY_DEPTH starts the path with "//" and CURRENT_CONTEXT with "./"; elements are joined
		// with "/".
		XPathQueryBuilder any = new XPathQueryBuilder(XPathQueryBuilder.XPathQuerySearchType.ANY_DEPTH);
		any.addElement("folders");
		any.addElement("folder");
		assertEquals("//folders/folder", any.toXPath());

		XPathQueryBuilder ctx = new XPathQueryBuilder(XPathQueryBuilder.XPathQuerySearchType.CURRENT_CONTEXT);
		ctx.addElement("key");
		// openFilter and closeFilter wrap the predicate in brackets, and addFilter quotes the
		// value, giving [@constraint='query'].
		ctx.openFilter();
		ctx.addFilter("constraint", "=", "query");
		ctx.closeFilter();
		assertEquals("./key[@constraint='query']", ctx.toXPath());
	}

	@Test
	public void zipRoundTrip() throws Exception {
		String zip = tmp.getRoot() + File.separator + "out.kmz";
		// Names and byte arrays pair by index; "files/a.txt" has to recreate its subfolder on
		// unzip.
		ZipUtil.zip(zip, new String[] { "doc.kml", "files/a.txt" }, new byte[][] { "<kml/>".getBytes("UTF-8"), { 1, 2, 3 } });
		File dest = tmp.newFolder("x");
		ZipUtil.unzip(zip, dest.getAbsolutePath());
		assertEquals("<kml/>", FileUtil.readFileAsString(dest + File.separator + "doc.kml"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, FileUtil.readFileAsBytes(dest + File.separator + "files" + File.separator + "a.txt"));

		// dest is tmp/x, so "../outside.txt" would land in tmp; unzip must throw IOException and
		// leave that file unwritten.
		ZipUtil.zip(zip, new String[] { "../outside.txt" }, new byte[][] { { 1 } });
		assertThrows(IOException.class, () -> ZipUtil.unzip(zip, dest.getAbsolutePath()));
		assertFalse(new File(tmp.getRoot(), "outside.txt").exists());
	}

	@Test
	public void serviceNamesBuildAndSplit() {
		assertEquals("maps/roads.MapServer", ServiceNameBuilder.buildFQServiceName("maps", "roads", "MapServer"));
		// A folder of "/" means the root folder and is left out of the name.
		assertEquals("roads.MapServer", ServiceNameBuilder.buildFQServiceName("/", "roads", "MapServer"));
		assertEquals("maps", ServiceNameBuilder.buildClassicFQServiceName("maps", null, null));
		// With only a folder the classic name is just the folder; with everything null it is
		// empty.
		assertEquals("", ServiceNameBuilder.buildClassicFQServiceName(null, null, null));
		assertArrayEquals(new String[] { "maps", "roads", "MapServer" },
				ServiceNameBuilder.splitClassicFQServiceName(ServiceNameBuilder.buildClassicFQServiceName("maps", "roads", "MapServer")));
		// A name without a folder splits with null in the folder slot.
		assertArrayEquals(new String[] { null, "roads", "GPServer" }, ServiceNameBuilder.splitClassicFQServiceName("roads.GPServer"));
		ServiceNameBuilder.validateServiceName("Roads_2");
		try {
			// A slash in a service name is refused with IllegalArgumentException.
			ServiceNameBuilder.validateServiceName("bad/name");
			fail("accepted a name with a slash");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void localHostIsThisMachineOnly() throws Exception {
		assertTrue(IPUtil.isLocalHost("localhost"));
		assertTrue(IPUtil.isLocalHost("127.0.0.1"));
		assertTrue(IPUtil.isLocalHost(IPUtil.getFQLocalHost()));
		assertTrue(IPUtil.isLocalHost(InetAddress.getLocalHost().getHostAddress()));
		assertFalse(IPUtil.isLocalHost("192.0.2.1")); // TEST-NET-1, never assigned
		// An unresolvable host gives false instead of an exception.
		assertFalse(IPUtil.isLocalHost("no-such-host.invalid"));
	}

	@Test
	public void pathsDeriveFromHomeProperty() {
		// Saved and restored in finally so other tests in this JVM keep their home setting.
		String old = System.getProperty(PathFinder.HOME_PROPERTY);
		try {
			System.setProperty(PathFinder.HOME_PROPERTY, tmp.getRoot().getAbsolutePath());
			// true creates the etc folder under the home, while getPidsDir(false) leaves the pids
			// folder uncreated.
			String etc = PathFinder.getEtcDir(true);
			assertEquals(new File(tmp.getRoot(), "etc").getAbsolutePath(), etc);
			assertTrue(new File(etc).isDirectory());
			assertFalse(new File(PathFinder.getPidsDir(false)).exists());
		} finally {
			if (old == null) {
				System.clearProperty(PathFinder.HOME_PROPERTY);
			} else {
				System.setProperty(PathFinder.HOME_PROPERTY, old);
			}
		}
	}

	@Test
	public void getTextContentFindsDirectOrDeepChild() throws Exception {
		org.w3c.dom.Document doc = XMLUtil.createXMLDocumentFromString("<a><b>1</b><c><d>2</d></c></a>");
		// false looks only at direct children, so b is found but the grandchild d gives null; true
		// searches deeper and finds d from the document.
		assertEquals("1", XMLUtil.getTextContentOfChildElement(doc.getDocumentElement(), "b", false));
		assertNull(XMLUtil.getTextContentOfChildElement(doc.getDocumentElement(), "d", false));
		assertEquals("2", XMLUtil.getTextContentOfChildElement(doc, "d", true));
	}
}
