/*
 * Runs the signing program in a child java process against a fresh copy of the test PDF and checks
 * both what it prints and the signed file it leaves, which is read back with the same PDF library
 * to verify the signature, its certificate, reason, location and filter. Each test gets its own
 * temporary folder, so outputs of one test never reach another. The tests also pin the exit status
 * for each missing argument and for failures.
 */
package signature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TBSSignaturePDFTest {

    /**
     * Relative to the working directory, so tests must run from the project root; the child
     * process inherits that directory.
     */
    static final String DONNEES = "src/test/resources/";

    @TempDir
    Path dossier;
    String pdf;

    @BeforeEach
    void copieLeDocument() throws Exception {
        // The program writes its output next to the input, so copying first keeps signed files
        // inside the temporary folder and out of the resources.
        pdf = Files.copy(Paths.get(DONNEES + "document.pdf"), dossier.resolve("document.pdf")).toString();
    }

    Execution signe(String... options) throws Exception {
        // Options are appended after these required arguments, so a test only passes what it
        // varies.
        String[] base = {"-in", pdf, "-pkcs12", DONNEES + "signataire.p12", "-passwd", "motdepasse"};
        return Execution.lance(TBSSignaturePDF.class, Stream.concat(Stream.of(base), Stream.of(options)).toArray(String[]::new));
    }

    @Test
    void signeToutLeDocumentAvecMotifEtLieu() throws Exception {
        Execution run = signe("-reason", "Approbation", "-location", "Paris");
        // The child's output is the failure message, so a failed assertion shows what the program
        // printed.
        assertEquals(0, run.statut, run.sortie);
        assertTrue(run.sortie.contains("s'est déroulé avec succès"), run.sortie);

        AcroFields af = new PdfReader(dossier.resolve("signed.pdf").toString()).getAcroFields();
        // After one signing run the document holds a single signature, so the first name is it.
        String nom = (String) af.getSignatureNames().get(0);
        assertTrue(af.signatureCoversWholeDocument(nom));
        PdfPKCS7 pk = af.verifySignature(nom);
        assertTrue(pk.verify());
        assertEquals("signataire", PdfPKCS7.getSubjectFields(pk.getSigningCertificate()).getField("CN"));
        assertEquals("Approbation", pk.getReason());
        assertEquals("Paris", pk.getLocation());
    }

    @Test
    void choisitLeFiltreSelonLeMode() throws Exception {
        String[][] modes = {{"PPKMS", "/Adobe.PPKMS"}, {"PPKlite", "/Adobe.PPKLite"}, {"PPKVS", "/VeriSign.PPKVS"}};
        for (String[] mode : modes) {
            // A distinct -out per mode keeps the three runs from overwriting one another's file.
            Execution run = signe("-mode", mode[0], "-out", mode[0] + ".pdf");
            assertTrue(run.sortie.contains("en utilisant le mode " + mode[0]), run.sortie);

            AcroFields af = new PdfReader(dossier.resolve(mode[0] + ".pdf").toString()).getAcroFields();
            String nom = (String) af.getSignatureNames().get(0);
            assertEquals(mode[1], af.getSignatureDictionary(nom).getAsName(PdfName.FILTER).toString());
            assertTrue(af.verifySignature(nom).verify(), mode[0]);
        }
    }

    @Test
    void usageEtArgumentsManquants() throws Exception {
        // With no argument the program prints its syntax and exits 0, while "?" prints the
        // detailed help and exits 10.
        Execution run = Execution.lance(TBSSignaturePDF.class);
        assertEquals(0, run.statut);
        assertTrue(run.sortie.contains("Syntaxe : -in fichierpdf"), run.sortie);

        run = Execution.lance(TBSSignaturePDF.class, "?");
        assertEquals(10, run.statut);
        assertTrue(run.sortie.contains("-mode mode : Filtre de signature"), run.sortie);

        // Each missing required option has its own status: 1 without -in, 2 without -pkcs12, 3
        // without -passwd.
        assertEquals(1, Execution.lance(TBSSignaturePDF.class, "-pkcs12", "a.p12", "-passwd", "x").statut);
        assertEquals(2, Execution.lance(TBSSignaturePDF.class, "-in", "a.pdf", "-passwd", "x").statut);
        run = Execution.lance(TBSSignaturePDF.class, "-in", "a.pdf", "-pkcs12", "a.p12");
        assertEquals(3, run.statut);
        assertTrue(run.sortie.contains("précédé de -passwd"), run.sortie);
    }

    @Test
    void unEchecAfficheLaPileEtNEcritRien() throws Exception {
        // A wrong keystore password must stop the run with status 4 and a stack trace, before the
        // keystore success message.
        Execution run = Execution.lance(TBSSignaturePDF.class,
                "-in", pdf, "-pkcs12", DONNEES + "signataire.p12", "-passwd", "faux");
        assertEquals(4, run.statut, run.sortie);
        assertTrue(run.sortie.contains("at signature.TBSSignaturePDF.main"), run.sortie);
        assertFalse(run.sortie.contains("KeyStore OK"), run.sortie);

        run = Execution.lance(TBSSignaturePDF.class,
                "-in", dossier.resolve("absent.pdf").toString(), "-pkcs12", DONNEES + "signataire.p12", "-passwd", "motdepasse");
        assertEquals(4, run.statut, run.sortie);
        assertTrue(run.sortie.contains("absent.pdf"), run.sortie);
        assertTrue(run.sortie.contains("at signature.TBSSignaturePDF.main"), run.sortie);
        // A failed run leaves no signed.pdf behind.
        assertFalse(new File(dossier.toFile(), "signed.pdf").exists());
    }
}
