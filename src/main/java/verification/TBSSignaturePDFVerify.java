/*
 * Checks each signature of a PDF from the command line. For every signature, main saves the signed
 * revision as its own PDF and prints the signer and the issuer. It gets up to two CRL addresses
 * from the signing certificate through crlnet, checks the document digest and fetches the first
 * CRL with download. It then validates the certificate chain against a keystore and that CRL at
 * the signing date. The settings read once from the arguments, and the System properties that
 * carry the proxy, are shared by all signatures. Missing input, a missing CRL file and any
 * exception each end the program with their own exit status.
 */
package verification;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Properties;

public class TBSSignaturePDFVerify {

    
    /**
     * Printed when no argument is given, after which main returns, and for ? or --help, after
     * which main exits with status 10.
     */
    public void syntaxe()
    {
        System.out.println("Syntaxe : java -jar fichier.jar -in fichierPDF [options]");
        System.out.println("-in fichierPDF: fichier PDF à vérifier ");
        System.out.println("Options :");
        System.out.println("-proxy proxy : alias ou adresse ip du proxy");
        System.out.println("-port numero : numéro de port du proxy");
        System.out.println("-ks keystore : le keystore. ");
        System.out.println("-pwd motdepasse: mot de passe du keystore");
        System.out.println("-crl fichier_crl : pour spécifier le nom d'un autre fichier crl");
        System.out.println("-out fichierderevision : crée un fichier revision_numero.pdf, avec un numero correspondant au numéro de la révision de la signature.");
    }

    /**
     * Copies the body found at url into fileout in 8 KB chunks. The proxy host and port are
     * written into prop before connecting; main passes the System properties, so later HTTP
     * connections in this JVM see them, as empty strings when no proxy was given. Errors are
     * printed and never thrown, so the caller has to test the file itself.
     */
    public void download(String url, String fileout, String proxy, String port, Properties prop)
    {
        
        System.out.println("Téléchargement à partir du site "+url);
        prop.put("http.proxyHost", proxy);
        prop.put("http.proxyPort", port);
        
        try {

            URL u = new URL(url);
            HttpURLConnection connexion = (HttpURLConnection)u.openConnection();
            connexion.connect();

            System.out.println("Connecté");
            System.out.println("Début téléchargement");

            byte[] bbi = new byte[8192];
            FileOutputStream fout = new FileOutputStream(fileout);

            InputStream ipi = u.openStream();
            int nn = 0;

            while ( (nn = ipi.read(bbi)) > 0 )
                fout.write(bbi,0,nn);

            fout.close();
            ipi.close();
            System.out.println("Fin téléchargement");

            // Success is printed only for an existing, non-empty file. An empty download prints
            // nothing. main detects failure only through the file's existence, so a failed
            // download removes the file.
            boolean exists = new File(fileout).exists();
            long fileout_length = new File(fileout).length();

            if ( ! exists )
            {

                System.out.println("Erreur Téléchargement.");

            }
            else
            {
                if ( fileout_length != 0 )
                {
                    System.out.println("Le téléchargement s'est bien déroulé.\nFichier de destination : " + fileout);
                }
            }

        }
        catch(Exception ex)
        {
            System.out.println("Echec du téléchargement à partir du site : "+url+"\n");
            // Deleting the file makes main's existence test report the CRL as absent and exit with
            // status 7.
            new File(fileout).delete();
        }     
        
    }

    public String [] crlnet(String ext_value)
    {

        int compteur = 0;
        String [] asplit = ext_value.split("http://");
        String site1 = null;
        String site2 = null;
        String url1 = null;
        String url2 = null;

        for (int i = 0; i < asplit.length; i++ )
        {
            if (asplit[i].contains("crl"))
            {
                compteur++;
                if (compteur==1)
                {
                    site1 = asplit[i];
                }
                if (compteur==2)
                {
                    site2 = asplit[i];
                }

            }

        }

        // The URL is the text before the first literal ".crl" of the piece, the extension put
        // back. If no piece contained "crl", site1 is null and this line throws
        // NullPointerException, which main's catch reports.
        String [] pp = site1.split("\\.crl");
        url1 = "http://"+pp[0]+".crl";
        // compteur counts every matching piece, so site2 is always set when this test passes.
        if (compteur>1)
        {           
            String [] pp2 = site2.split("\\.crl");
            url2 = "http://"+pp2[0]+".crl";
        }

        String [] url = new String[2];
        url[0] = url1;
        url[1] = url2;

        return url;
    }

    public static void main( String[]args )
    {

        TBSSignaturePDFVerify tbs = new TBSSignaturePDFVerify();

        String original_pdf = "";
        // Local file name for the downloaded CRL, placed in the revision directory; -crl changes
        // only this name, and the download still takes place.
        String crl = "TBSX509CApersona.crl";

        /* Initialisation des propriétés */

        Properties prop = System.getProperties();

	/* Initialisation des paramètres par défaut */

	String keystore_cacerts = prop.getProperty("java.home")
				+ File.separator + "lib" + File.separator + "security" + File.separator + "cacerts";

	// By default the keystore is the JDK cacerts file under java.home with its usual default
	// password; giving -ks also requires -pwd, or the program exits with status 2.
	String pwd = "changeit";
        String revision_file = "";
        // Without -outpath, this is replaced for each signature by the PDF's directory.
        String revision_file_path = ".";
        String proxy = "";
        String port = "";

	boolean arg_original_pdf = false;
	boolean arg_keystore_cacerts = false;
	boolean arg_pwd = false;
        boolean arg_crl = false;
        boolean arg_revision_file = false;
        boolean arg_revision_file_path = false;
        // arg_proxy and arg_port only choose messages; download receives the proxy and port
        // strings either way, empty when they were not given.
        boolean arg_proxy = false;
        boolean arg_port = false;

        // With no argument, usage is printed and main returns with status 0.
        if (args.length == 0)
        {
            System.out.println("Veuillez fournir un fichier pdf comme argument.");
            tbs.syntaxe();
        }
        else
        {
            /* Analyse des paramètres fournis */

            for (int i = 0; i < args.length; i++)
            {

                    // Same scan as the signer: each recognised flag reads args[i+1] as its value,
                    // unknown arguments are skipped, and help exits with status 10 at once.
                    if (args[i].equalsIgnoreCase("-in")) {
                            original_pdf = args[i+1];
                            arg_original_pdf = true;
                    }
                    else if (args[i].equalsIgnoreCase("-ks")) {
                            keystore_cacerts = args[i+1];
                            arg_keystore_cacerts = true;
                    }
                    else if (args[i].equalsIgnoreCase("-pwd")) {
                            pwd = args[i+1];
                            arg_pwd = true;
                    }
                    else if (args[i].equalsIgnoreCase("-proxy")) {
                            proxy = args[i+1];
                            arg_proxy = true;
                    }
                    else if (args[i].equalsIgnoreCase("-port")) {
                            port = args[i+1];
                            arg_port = true;
                    }
                    else if (args[i].equalsIgnoreCase("-crl")) {
                            crl = args[i+1];
                            arg_crl = true;
                    }
                    else if(args[i].equalsIgnoreCase("-outpath")) {
                        revision_file_path = args[i+1];
                        arg_revision_file_path = true;
                    }
                    else if(args[i].equalsIgnoreCase("-out")) {
                        revision_file = args[i+1];
                        arg_revision_file = true;
                    }
                    else if (args[i].equalsIgnoreCase("?") || args[i].equalsIgnoreCase("--help"))
                    {
                        tbs.syntaxe();
                        System.exit(10);
                    }
            }

            // Used only for its parent directory, the default place for the revision and CRL
            // files.
            File pdffile = new File(original_pdf);

            try {

                System.out.println("Bienvenue dans le programme de vérification");
                System.out.println("de signatures de documents PDF");
                System.out.println("");

                // These checks run inside the try, but their System.exit calls end the program
                // before any file is opened.
                if ( !arg_original_pdf )
                {
                    System.out.println("Veuillez saisir un nom de fichier PDF source, avec le mot-clé -in");
                    System.exit(1);
                }

                if ( !arg_keystore_cacerts )
                {
                    System.out.println("Le Keystore par défaut "+keystore_cacerts + " sera utilisé.");
                }
                else
                {
                    System.out.println("Le Keystore " + keystore_cacerts+" sera utilisé.");
                    if ( !arg_pwd )
                    {
                        System.out.println("Veuillez saisir un mot de passe pour le Keystore " + keystore_cacerts + ", précédé du mot-clé -pwd.");
                        System.exit(2);
                    }
                }

                // These checks only print; a CRL is downloaded later for every signature, whatever
                // -crl or the proxy flags say.
                if ( !arg_crl )
                {
                    System.out.println("Le fichier CRL va être téléchargé.");

                    if ( !arg_proxy )
                    {
                        System.out.println("Vous vous connectez à internet de manière transparente (Pas de proxy ou proxy-transparent).");
                    }
                    else
                    {
                        if ( !arg_port )
                        {
                            System.out.println("Vous n'avez pas saisi le port pour le proxy.");
                        }
                    }
                }
                
                /* Ouverture du Keystore */
                KeyStore kall = KeyStore.getInstance(KeyStore.getDefaultType());
                // The keystore supplies the trusted certificates for the chain check in step 3; a
                // wrong path or password throws here and ends the program with status 8.
                FileInputStream ksStream = new FileInputStream(keystore_cacerts);
                kall.load(ksStream, pwd.toCharArray());
                ksStream.close();
                
                /* Creation de l'objet reader sur le document pdf */
                PdfReader reader = new PdfReader(original_pdf);

                /* Recuperation de toutes les signatures existantes */
                AcroFields af = reader.getAcroFields();

                /* Traitement de chaque signature */
                ArrayList names = af.getSignatureNames();


                // Each pass handles one signature from start to end; the first exit or exception
                // stops all the signatures after it.
                for (int k = 0; k < names.size(); ++k) {
                    String name = (String) names.get(k);
                    System.out.println("Nom de la signature : " + name);
                    System.out.println("");
                    System.out.println("Etape 1 :");
                    System.out.println(
                            "La signature sélectionnée couvre l'ensemble du document ? : "
                                    + af.signatureCoversWholeDocument(name));
                    System.out.println(
                            "Révision du document : " + af.getRevision(name) + " of "
                                    + af.getTotalRevisions());

                    // Without -outpath, the files go next to the source PDF, or to the current
                    // directory when the PDF was given as a bare file name.
                    if ( ! arg_revision_file_path )
                    {
                        revision_file_path = pdffile.getParent();
                        if ( revision_file_path == null )
                            revision_file_path = ".";
                    }

                    /* Si le fichier de la revision n'est pas nommé alors on le nomme automatiquement */
                    if ( ! arg_revision_file )
                    {
                        // Example: a signature made on revision 2 is saved as revision_2.pdf. With
                        // -out, every signature writes the same name, so only the last one
                        // processed remains.
                        revision_file = "revision_"+af.getRevision(name)+".pdf";
                    }

                    FileOutputStream out = new FileOutputStream(revision_file_path + File.separator + revision_file);
                    byte[] bb = new byte[8192];

                    // extractRevision gives the bytes of the document as it stood when this
                    // signature was applied, and they are copied here in 8 KB chunks.
                    InputStream ip = af.extractRevision(name);
                    int n = 0;

                    while ((n = ip.read(bb)) > 0)
                    {
                        out.write(bb, 0, n);
                    }

                    out.close();
                    ip.close();

                    // verify() later checks the signed digest against these bytes, so its negation
                    // is what is printed as "modified".
                    PdfPKCS7 pk = af.verifySignature(name);
                    X509Certificate cert1 = pk.getSigningCertificate();
                    Calendar cal = pk.getSignDate();
                    Certificate[] pkc = pk.getSignCertificateChain();

                    System.out.println("Sujet: " + PdfPKCS7.getSubjectFields(cert1));
                    System.out.println("Emetteur: " + PdfPKCS7.getIssuerFields(cert1));

                    Collection exten = cert1.getNonCriticalExtensionOIDs();

                    // This is the standard OID of the CRL distribution points extension. Its raw
                    // bytes become a String in the platform charset, which keeps ASCII URLs
                    // readable for crlnet. Without the extension sites stays empty, crlnet throws,
                    // and the program ends with status 8.
                    String oid_crl = "2.5.29.31";

                    String sites = "";

                    if (exten.contains(oid_crl))
                    {
                        byte[]maval = cert1.getExtensionValue(oid_crl);
                        sites = new String(maval);
                    }

                    // Both addresses are printed, a missing second one as null; only the first is
                    // downloaded.
                    String[] stock = tbs.crlnet(sites);
                    for ( int i=0;i<stock.length;i++)
                        System.out.println(stock[i]);

                    System.out.println("");
                    System.out.println("Etape 2 :");
                    System.out.println("Le document a-t'il été modifié ? "+ ( ! pk.verify()) );

                    System.out.println("");
                    System.out.println("Etape 3 :");

                    /* URL pour la CRL */
                    String url = stock[0];

                    /* Emplacement du fichier CRL */
                    String fileout = revision_file_path + File.separator + crl;

                    // The CRL path depends only on the revision directory and the CRL name, so
                    // every signature overwrites the same file.
                    if (arg_proxy)
                        System.out.println("Proxy " + proxy);

                    /* Debut du téléchargement */
                    tbs.download(url, fileout, proxy, port, prop);

                    // Holds at most this one CRL; an existing file that generateCRL cannot parse
                    // throws and ends the program with status 8.
                    Collection<X509CRL> crllistcol = new ArrayList<X509CRL>();

                    boolean fileoutok = new File(fileout).exists();

                    if ( fileoutok )
                    {
                        /* Inspection de la liste de revocation */

                        InputStream inStream = new FileInputStream(fileout);
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        X509CRL crll = (X509CRL) cf.generateCRL(inStream);
                        inStream.close();
                        crllistcol.add(crll);

                    }
                    else
                    {
                        System.out.println("Erreur vérification : Fichier CRL (Certificate Revocation List) absent.");
                        System.exit(7);
                    }

                    // Checks the chain against the keystore and the CRL at the signing date cal.
                    // It returns null when every check passes; otherwise an array whose second
                    // element is the message printed below.
                    Object[] fails = PdfPKCS7.verifyCertificates(pkc, kall, crllistcol, cal);

                    if (fails == null) {
                        if ( crllistcol.size()>0 )
                            System.out.println("L'examen de la CRL (Certificate Revocation List) n'a révélé aucun problème.");
                        System.out.println("Le certificat a bien été confronté au KeyStore.\nLa vérification s'est déroulée avec succès.");
                    } 
                    else 
                    {
                        // A CRL file that turns out to be empty is only scheduled for deletion
                        // when the JVM exits, not removed at once.
                        System.out.println("Erreur certificat: " + fails[1]);

                        /* Verification de la taille du fichier de CRL */
                        long fileout_length = new File(fileout).length();

                        /* Si la CRL est vide alors supression */
                        if ( fileout_length == 0 )
                            new File(fileout).deleteOnExit();

                    }
                }
                // Reached only when every signature has been handled; an exit or an exception
                // skips this close.
                reader.close();
            }
            catch(Exception e)
            {
                // Any exception ends processing of all remaining signatures, and main ends with
                // status 8.
                e.printStackTrace();
                System.exit(8);
            }            

        }
    }
}
