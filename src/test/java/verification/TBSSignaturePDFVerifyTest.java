/*
 * Verifies PDFs by running the verification program in child processes, with a local HTTP server
 * acting as proxy for the CRL download. The costly setup runs once for the class: it picks a free
 * port, starts the server, signs one copy with a valid signer and one with a revoked signer, waits
 * until the server accepts connections, then keeps the verification of the valid copy in a static
 * field. All tests share the static temporary folder, the port and that result, so a test that
 * needs an altered file writes it under a new name rather than changing signed.pdf.
 */
package verification;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import signature.Execution;
import signature.TBSSignaturePDF;

class TBSSignaturePDFVerifyTest {

    static final String DONNEES = "src/test/resources/";
    /**
     * Printed only when the whole chain checks out against the keystore and the CRL.
     */
    static final String SUCCES = "La vérification s'est déroulée avec succès.";

    @TempDir
    static Path dossier;
    static Process serveurCrl;
    static String port;
    /** The verification of the valid signer's PDF with the defaults, that several tests read. */
    static Execution signe;

    /**
     * Port 0 lets the system choose; the socket closes on return, which frees the port for the
     * server to bind.
     */
    static String portLibre() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return String.valueOf(s.getLocalPort());
        }
    }

    /**
     * Starts the CRL server stand-in as the README does, signs the test PDF with both signers and
     * verifies the valid signer's copy.
     */
    @BeforeAll
    static void prepare() throws Exception {
        port = portLibre();
        // Launched from its source file; inheritIO mixes the server's request log into the test
        // output.
        serveurCrl = new ProcessBuilder(Execution.JAVA, "stubs/CrlServer.java", port, DONNEES + "crl").inheritIO().start();
        Files.copy(Paths.get(DONNEES + "document.pdf"), dossier.resolve("document.pdf"));
        String pdf = dossier.resolve("document.pdf").toString();
        Execution.lance(TBSSignaturePDF.class, "-in", pdf, "-pkcs12", DONNEES + "signataire.p12", "-passwd", "motdepasse");
        // The revoked signer's copy goes to revoque.pdf so it does not replace signed.pdf.
        Execution.lance(TBSSignaturePDF.class, "-in", pdf, "-pkcs12", DONNEES + "revoque.p12", "-passwd", "motdepasse", "-out", "revoque.pdf");
        // Signing runs first so it overlaps the server's startup; the loop then tries to connect
        // 101 times, 200 ms apart, and rethrows the last error if the server never answers.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("localhost", Integer.parseInt(port))) {
                break;
            } catch (Exception e) {
                if (i == 100) throw e;
                Thread.sleep(200);
            }
        }
        signe = verifie("signed.pdf");
    }

    @AfterAll
    static void arrete() {
        serveurCrl.destroy();
    }

    static Execution verifie(String fichier, String... options) throws Exception {
        // Routing through localhost on the server's port makes the CRL URL from the certificate
        // reach the local server.
        String[] base = {"-in", dossier.resolve(fichier).toString(), "-ks", DONNEES + "ca.jks", "-pwd", "motdepasse",
                "-proxy", "localhost", "-port", port};
        return Execution.lance(TBSSignaturePDFVerify.class, Stream.concat(Stream.of(base), Stream.of(options)).toArray(String[]::new));
    }

    @Test
    void decritEtSauveChaqueSignature() throws Exception {
        assertTrue(signe.sortie.contains("Nom de la signature : Signature1"), signe.sortie);
        assertTrue(signe.sortie.contains("couvre l'ensemble du document ? : true"), signe.sortie);
        assertTrue(signe.sortie.contains("Révision du document : 1 of 1"), signe.sortie);
        assertTrue(signe.sortie.contains("Sujet: {C=[FR], CN=[signataire], O=[Security]}"), signe.sortie);
        assertTrue(signe.sortie.contains("Emetteur: {C=[FR], CN=[Test CA], O=[Security]}"), signe.sortie);
        // The distribution point URL is printed on a line by itself.
        assertTrue(signe.sortie.contains("\nhttp://crl.example.test/testca.crl\n"), signe.sortie);
        // The verifier saved the signed revision next to the PDF under its default name.
        assertTrue(Files.exists(dossier.resolve("revision_1.pdf")));

        Files.createDirectories(dossier.resolve("revisions"));
        // -out names the revision copy and -outpath the folder it is written to.
        verifie("signed.pdf", "-out", "copie.pdf", "-outpath", dossier.resolve("revisions").toString());
        assertTrue(Files.exists(dossier.resolve("revisions/copie.pdf")));
    }

    @Test
    void detecteUneModification() throws Exception {
        assertTrue(signe.sortie.contains("Le document a-t'il été modifié ? false"), signe.sortie);

        // The altered bytes go to a new file, keeping signed.pdf intact for the other tests.
        byte[] octets = Files.readAllBytes(dossier.resolve("signed.pdf"));
        octets[10] = 'x'; // in the header's comment line, inside the signed byte range
        Files.write(dossier.resolve("modifie.pdf"), octets);
        Execution run = verifie("modifie.pdf");
        assertTrue(run.sortie.contains("Le document a-t'il été modifié ? true"), run.sortie);
    }

    @Test
    void telechargeLaCrlParLeProxy() throws Exception {
        // The server maps the URL path /testca.crl to this file, so the download must match it
        // byte for byte.
        byte[] crl = Files.readAllBytes(Paths.get(DONNEES + "crl/testca.crl"));
        assertTrue(signe.sortie.contains("Proxy localhost"), signe.sortie);
        // Without -crl the downloaded list is saved under this default name, next to the PDF.
        assertArrayEquals(crl, Files.readAllBytes(dossier.resolve("TBSX509CApersona.crl")));

        verifie("signed.pdf", "-crl", "autre.crl");
        assertArrayEquals(crl, Files.readAllBytes(dossier.resolve("autre.crl")));
    }

    @Test
    void confronteLaChaineAuKeystoreEtALaCrl() throws Exception {
        assertTrue(signe.sortie.contains(SUCCES), signe.sortie);

        // The revoked signer's certificate is listed in the CRL, so the check fails and the
        // success line is absent.
        Execution run = verifie("revoque.pdf");
        assertTrue(run.sortie.contains("Erreur certificat: Certificate revoked"), run.sortie);
        assertFalse(run.sortie.contains(SUCCES), run.sortie);

        // Without -ks the JDK's cacerts is used, which does not hold the test CA.
        run = Execution.lance(TBSSignaturePDFVerify.class,
                "-in", dossier.resolve("signed.pdf").toString(), "-proxy", "localhost", "-port", port);
        assertTrue(run.sortie.contains("Le Keystore par défaut"), run.sortie);
        assertTrue(run.sortie.contains("Erreur certificat: Cannot be verified against the KeyStore"), run.sortie);
    }

    @Test
    void usageEtErreurs() throws Exception {
        Execution run = Execution.lance(TBSSignaturePDFVerify.class);
        assertEquals(0, run.statut);
        assertTrue(run.sortie.contains("Syntaxe : java -jar fichier.jar -in fichierPDF [options]"), run.sortie);

        assertEquals(10, Execution.lance(TBSSignaturePDFVerify.class, "--help").statut);
        // Status 1 without -in, 2 without -pwd, and 8 when the keystore password is wrong.
        assertEquals(1, Execution.lance(TBSSignaturePDFVerify.class, "-pwd", "x").statut);
        assertEquals(2, Execution.lance(TBSSignaturePDFVerify.class, "-in", "a.pdf", "-ks", DONNEES + "ca.jks").statut);
        run = Execution.lance(TBSSignaturePDFVerify.class, "-in", "a.pdf", "-ks", DONNEES + "ca.jks", "-pwd", "faux");
        assertEquals(8, run.statut, run.sortie);

        // A closed port for the proxy; -crl names a CRL file left by an earlier run, that must not
        // be used.
        Files.copy(Paths.get(DONNEES + "crl/testca.crl"), dossier.resolve("injoignable.crl"));
        // The freshly chosen port has no listener, so the download fails and the run must end with
        // status 7 even though a file with the -crl name is already there.
        run = Execution.lance(TBSSignaturePDFVerify.class, "-in", dossier.resolve("signed.pdf").toString(),
                "-ks", DONNEES + "ca.jks", "-pwd", "motdepasse", "-proxy", "localhost", "-port", portLibre(),
                "-crl", "injoignable.crl");
        assertEquals(7, run.statut, run.sortie);
        assertTrue(run.sortie.contains("Fichier CRL (Certificate Revocation List) absent."), run.sortie);
    }

    @Test
    void crlnetTrouveLesUrlDeDistribution() {
        // crlnet returns two slots, one per distribution URL found in the string, with null in the
        // second slot when only one URL is present.
        TBSSignaturePDFVerify tbs = new TBSSignaturePDFVerify();
        assertArrayEquals(new String[] {"http://crl.example.test/crl/testca.crl", null},
                tbs.crlnet("0+0)\u00a0'\u00a0%\u0086#http://crl.example.test/crl/testca.crl"));
        assertArrayEquals(new String[] {"http://crl.example.test/a.crl", "http://crl2.example.test/b.crl"},
                tbs.crlnet("0\u0086\u001dhttp://crl.example.test/a.crl\u0086\u001ehttp://crl2.example.test/b.crl"));
        assertArrayEquals(new String[] {"http://pki.example.test/ca.crl", null},
                tbs.crlnet("0\u0086\u001bhttp://pki.example.test/ca.crl"));
    }
}
