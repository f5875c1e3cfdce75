package signature;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a program's main in a child java process, as a user starts it, and keeps its exit status
 * and what it printed (standard output and error together).
 */
public class Execution {

    /** The java command of the JDK that runs the tests. */
    public static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();

    public final int statut;
    public final String sortie;

    private Execution(int statut, String sortie) {
        this.statut = statut;
        this.sortie = sortie;
    }

    public static Execution lance(Class<?> programme, String... args) throws Exception {
        List<String> commande = new ArrayList<>(Arrays.asList(
                JAVA, "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), programme.getName()));
        commande.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(commande).redirectErrorStream(true).start();
        String sortie = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Execution(p.waitFor(), sortie);
    }
}
