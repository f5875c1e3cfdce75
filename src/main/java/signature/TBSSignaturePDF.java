/*
 * Signs a PDF from the command line with a key and certificate chain read from a PKCS#12 file.
 * main reads flag and value pairs into local settings. It exits with a status code when help is
 * asked for or a required flag is missing. Otherwise it loads the first keystore entry, opens the
 * source PDF and writes a signed copy into the same directory through a signature stamper. Any
 * failure while loading or signing is caught in one place and ends the program with status 4.
 */
package signature;

import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

public class TBSSignaturePDF {

    /**
     * Prints the usage text; main calls it only for ? or --help, just before exiting with status
     * 10.
     */
    public void syntaxe()
    {
        System.out.println("Syntaxe : java -jar fichier.jar -in fichierPDF -pkcs12 fichierPKCS12 -passwd motdepasse [options]");
        System.out.println("-in fichierPDF: fichier PDF à signer ");
        System.out.println("-pkcs12 fichierPKCS12 : fichier de certificat pfx ou p12 ");
        System.out.println("-passwd motdepasse : Mot de passe du PKCS12");
        System.out.println("Options :");
        System.out.println("-out fichiersignePDF : nom du fichier signé (signed.pdf par défaut), écrit dans le répertoire du PDF source");
        System.out.println("-mode mode : Filtre de signature. PPKMS (par défaut), PPKlite ou PPKVS.");
        System.out.println("-reason motif : motif de la signature");
        System.out.println("-location localisation: Indication géographique");
    }

    public static void main(String[] args) {


        /* Filtre de signature */
        PdfName filter = PdfSignatureAppearance.WINCER_SIGNED;

        // The instance is needed only to call syntaxe, which is not static.
        TBSSignaturePDF tbs = new TBSSignaturePDF();
        // Set only when no argument was given; main then prints a short hint and runs to its end,
        // so the program finishes with status 0 instead of a usage exit.
        boolean fin = false;

        /* Saisie des arguments */
        if (args.length == 0)
        {
            System.out.println("Veuillez saisir un nom de fichier pdf, un nom de fichier pkcs12 et un mot de passe.");
            System.out.println("Syntaxe : -in fichierpdf -pkcs12 cert.pfx -passwd motdepasse");
            fin = true;
        }

        if ( fin == false )
        {
            
            /* PARAMETRES */

            String original_pdf = "";
            String pkcs12_file = "";
            String pkcs12_passwd = "";
            // mode is only echoed to the user; what changes the signature is the filter chosen
            // when -mode is parsed.
            String mode = "PPKMS";
            String reason = "";
            String location = "";
            // Only a file name: the signed file is always written in the source PDF's directory,
            // as built in step 2.
            String signed_file = "signed.pdf";

            /* Indicateur d'arguments */

            boolean arg_original_pdf = false;
            // These three flags record the required options; after the loop they are tested in
            // this order, and the first one missing exits with status 1, 2 or 3.
            boolean arg_pkcs12_file = false;
            boolean arg_pkcs12_passwd = false;

            // Each recognised flag takes args[i+1] as its value without skipping it, so a value
            // spelled like a flag is also parsed as one, and unknown arguments are ignored. A
            // recognised flag in the last position has no value after it, and reading args[i+1]
            // then throws ArrayIndexOutOfBoundsException, which nothing here catches.
            for (int i = 0; i < args.length; i++)
            {

                if (args[i].equalsIgnoreCase("-in")) {
                    original_pdf = args[i+1];
                    arg_original_pdf = true;
                }
                else if(args[i].equalsIgnoreCase("-pkcs12")) {
                    pkcs12_file = args[i+1];
                    arg_pkcs12_file = true;
                }
                else if(args[i].equalsIgnoreCase("-passwd")) {
                    pkcs12_passwd = args[i+1];
                    arg_pkcs12_passwd = true;
                }
                else if(args[i].equalsIgnoreCase("-mode")) {
                    // Matching ignores case. An unrecognised name leaves the filter as it was, the
                    // PPKMS constant unless an earlier -mode changed it, while that name is still
                    // printed in the welcome text. Example: -mode lite selects the self-signed
                    // filter.
                    mode = args[i+1];
                    if (mode.equalsIgnoreCase("ppkms"))
                        filter = PdfSignatureAppearance.WINCER_SIGNED;
                    else if (mode.equalsIgnoreCase("ppklite") || mode.equalsIgnoreCase("lite"))
                        filter = PdfSignatureAppearance.SELF_SIGNED;
                    else if (mode.equalsIgnoreCase("ppkvs"))
                        filter = PdfSignatureAppearance.VERISIGN_SIGNED;
                }
                else if(args[i].equalsIgnoreCase("-out")) {
                    signed_file = args[i+1];
                }
                else if(args[i].equalsIgnoreCase("-reason")) {
                    reason = args[i+1];
                }
                else if(args[i].equalsIgnoreCase("-location")) {
                    location = args[i+1];
                }
                else if (args[i].equalsIgnoreCase("?") || args[i].equalsIgnoreCase("--help"))
                {
                    // Help stops the program at once with status 10, even if other flags were
                    // already read.
                    tbs.syntaxe();
                    System.exit(10);
                }
            }
        
                if ( !arg_original_pdf || !arg_pkcs12_file || !arg_pkcs12_passwd )
                {
                    if ( !arg_original_pdf )
                    {
                        System.out.println("Veuillez saisir le nom du fichier pdf source précédé de -in");
                        System.exit(1);
                    }
                    if ( !arg_pkcs12_file )
                    {
                        System.out.println("Veuillez saisir le nom du fichier pkcs12 précédé de -pkcs12");
                        System.exit(2);
                    }
                    if ( !arg_pkcs12_passwd )
                    {
                        System.out.println("Veuillez saisir le mot de passe du fichier pkcs12 précédé de -passwd");
                        System.exit(3);
                    }
                }
                else
                {
                    // Used only to find the source PDF's parent directory for the output file.
                    File pdffile = new File(original_pdf);

                    System.out.println("\n");
                    System.out.println("Bienvenue dans le programme de Signature de documents PDF");
                    System.out.println("Vous voulez signer le document " + original_pdf );
                    System.out.println("avec le certificat " + pkcs12_file + " en utilisant le mode " + mode);


                    try
                    {
                        System.out.println("Etape 1 : Chargement du KeyStore et de la clé .");

                        // The same password unlocks both the PKCS#12 store and the private key
                        // inside it.
                        KeyStore ks = KeyStore.getInstance("pkcs12");

                        /* Chargement de la clé et du certificat X509 */
                        FileInputStream pkcs12Stream = new FileInputStream(pkcs12_file);
                        ks.load(pkcs12Stream, pkcs12_passwd.toCharArray());
                        pkcs12Stream.close();
                        // Only the first alias is used; an empty store makes nextElement throw
                        // NoSuchElementException, which the catch below turns into status 4.
                        String alias = ks.aliases().nextElement();
                        System.out.println("KeyStore OK");
                        PrivateKey key = (PrivateKey) ks.getKey(alias, pkcs12_passwd.toCharArray());
                        Certificate[] chain = ks.getCertificateChain(alias);

                        System.out.println("Clé privée OK");

                        System.out.println("Etape 2 : Gestion des fichiers.");

                        /* Creation de l'objet reader sur le document pdf */
                        PdfReader reader = new PdfReader(original_pdf);

                        /* Creer sur le disque l'objet de sortie */
                        String pdfpath = pdffile.getParent();
                        // A bare name such as doc.pdf has no parent directory, so the signed file
                        // goes to the current directory, for example ./signed.pdf with the default
                        // name.
                        if ( pdfpath == null )
                            pdfpath = ".";
                        FileOutputStream fout = new FileOutputStream( pdfpath + File.separator + signed_file);
                        System.out.println("Fichiers OK");

                        // createSignature with '\0' keeps the source PDF's version. The appearance
                        // collects the key, the chain, the filter and optionally a reason and a
                        // location, with no CRL passed. Closing the stamper is the step that
                        // computes the signature and writes the output file.
                        System.out.println("Etape 3 : Apposition de la signature.");
                        
                        /* Signature: Creation de l'objet stamper */
                        PdfStamper stp = PdfStamper.createSignature(reader, fout, '\0');
                        /* Signature: Creation de l'objet signature appearance */
                        PdfSignatureAppearance sap = stp.getSignatureAppearance();

                        /* Indique le certificat utilisé, la clé et le type de Filtre */
                        sap.setCrypto(key, chain, null, filter);

                        /* Raison de la signature si elle a été saisie */
                        if (args.length >= 5)
                        {
                            // The reason is set only when at least five arguments were given and
                            // it is not empty; the location below needs six arguments in the same
                            // way. Empty values leave those fields unset.
                            if (!reason.equals(""))
                                sap.setReason(reason);
                        }

                        /* Lieu de la signature si elle a été saisie */
                        if (args.length >= 6)
                        {
                            if (!location.equals(""))
                                sap.setLocation(location);
                        }

                        /* Ferme et signe le document */

                        stp.close();

                        /* Fin */

                        System.out.println("Le programme de signature de documents PDF s'est déroulé avec succès.");
                        System.out.println("\n");

                    }
                    catch(Exception e)
                    {
                        // Any failure in steps 1 to 3 is printed here, and main ends with
                        // status 4.
                        e.printStackTrace();
                        System.exit(4);
                    }

                }
                

        }


    }

}
