// Stand-in for the JES job monitor of z/OS, which these machines lack; not shipped in the jar.
// Start it with: java -cp target/classes jesstub.JesMonitorStub PORT DATASETS USER PASSWORD
// It speaks JMConnection's line protocol on loopback. Data sets are files under DATASETS (A.B.C is
// DATASETS/A.B.C, A.B(MEM) is DATASETS/A.B/MEM). A submitted job runs at once: the first statement
// must be //NAME JOB and each step //STEP EXEC PGM=NAME, else it is a JCL error; IEFBR14 ends with
// 0, IDCAMS with the n of SET MAXCC=n in its in-stream data (else 0), any other program abends S806.
package jesstub;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JesMonitorStub {
    private static final Pattern JOB_STATEMENT = Pattern.compile("//(\\S+)\\s+JOB(\\s.*)?");
    private static final Pattern EXEC_STATEMENT = Pattern.compile("//\\S*\\s+EXEC(\\s.*)?");
    private static final Pattern STEP_STATEMENT = Pattern.compile("//(\\S+)\\s+EXEC\\s+PGM=([A-Z0-9@#$]+)(,.*|\\s.*)?");
    private static final Pattern MAXCC = Pattern.compile("SET\\s+MAXCC\\s*=\\s*(\\d+)");
    private static final Pattern MEMBER = Pattern.compile("([^()]+)\\(([^()]+)\\)");

    private final File datasets;
    private final String user;
    private final String password;
    private final Map<String, Job> jobs = new ConcurrentHashMap<String, Job>();
    private final AtomicInteger lastJobNumber = new AtomicInteger();

    private JesMonitorStub(File datasets, String user, String password) {
        this.datasets = datasets;
        this.user = user;
        this.password = password;
    }

    public static void main(String[] args) throws IOException {
        ServerSocket server = start(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
        System.out.println("JES job monitor stand-in listening on port " + server.getLocalPort());
    }

    /**
     * Listens on the port (0 picks a free one) until the returned socket is closed.
     */
    public static ServerSocket start(int port, File datasets, String user, String password) throws IOException {
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        final JesMonitorStub monitor = new JesMonitorStub(datasets, user, password);
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    Thread session = new Thread(() -> monitor.serve(socket));
                    session.setDaemon(true);
                    session.start();
                }
            } catch (IOException closed) {
                // the server socket was closed
            }
        }).start();
        return server;
    }

    private void serve(Socket socket) {
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             Writer out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8))) {
            boolean loggedOn = false;
            String request;
            while ((request = in.readLine()) != null) {
                String[] words = request.trim().split("\\s+");
                String command = words[0];
                List<String> jcl = new ArrayList<String>();
                if ("SUBMIT".equals(command)) {
                    for (int n = Integer.parseInt(words[1]); n > 0; n--) {
                        jcl.add(in.readLine());
                    }
                }
                List<String> reply;
                if ("LOGOFF".equals(command)) {
                    break;
                } else if ("LOGON".equals(command)) {
                    // The user and password are compared with the fixed pair given at start; the
                    // job monitor on z/OS checks them through the system's security product.
                    loggedOn = words.length == 3 && user.equals(words[1]) && password.equals(words[2]);
                    reply = loggedOn ? ok("", null) : error("LOGON refused");
                } else if (!loggedOn) {
                    reply = error("not logged on");
                } else if ("SUBMIT".equals(command)) {
                    reply = ok(run(jcl), null);
                } else if ("SUBMITDS".equals(command)) {
                    File file = dataset(words[1]);
                    reply = file.isFile() ? ok(run(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)), null)
                                          : error("data set " + words[1] + " not found");
                } else if ("STATUS".equals(command)) {
                    Job job = jobs.get(words[1]);
                    reply = job == null ? error("job " + words[1] + " not found") : ok(null, job.status());
                } else if ("OUTPUT".equals(command)) {
                    Job job = jobs.get(words[1]);
                    List<String> lines = job == null ? null : job.spool.get(words[2]);
                    reply = lines == null ? error("spool data set " + words[2] + " of job " + words[1] + " not found")
                                          : ok(null, lines.subList(0, Math.min(lines.size(), Integer.parseInt(words[3]))));
                } else {
                    reply = error("unknown request " + command);
                }
                for (String line : reply) {
                    out.write(line + "\n");
                }
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /**
     * "OK <word>", or "OK <n>" and the n lines.
     */
    private static List<String> ok(String word, List<String> lines) {
        List<String> reply = new ArrayList<String>();
        reply.add("OK " + (lines == null ? word : String.valueOf(lines.size())));
        if (lines != null) {
            reply.addAll(lines);
        }
        return reply;
    }
    private static List<String> error(String text) {
        return Arrays.asList("ERROR " + text);
    }

    private File dataset(String name) {
        Matcher member = MEMBER.matcher(name);
        return member.matches() ? new File(new File(datasets, member.group(1)), member.group(2)) : new File(datasets, name);
    }

    /**
     * Runs the job at once and returns its id.
     */
    private String run(List<String> jcl) {
        String id = String.format("JOB%05d", lastJobNumber.incrementAndGet());
        Matcher jobStatement = JOB_STATEMENT.matcher(jcl.isEmpty() ? "" : jcl.get(0));
        boolean startsWithJob = jobStatement.matches();
        Job job = new Job(id, startsWithJob ? jobStatement.group(1) : "NONAME");
        // Real JES writes IEF system messages to JESYSMSG; this stub writes its own one-line
        // summary per step instead.
        List<String> sysmsg = new ArrayList<String>();
        String jclError = startsWithJob ? null : "the first statement is not a JOB statement";
        List<String[]> steps = new ArrayList<String[]>(); // step name, program, in-stream data
        for (int i = 1; i < jcl.size() && jclError == null; i++) {
            String line = jcl.get(i);
            if (line.trim().equals("//")) {
                break;
            } else if (EXEC_STATEMENT.matcher(line).matches()) {
                Matcher step = STEP_STATEMENT.matcher(line);
                if (step.matches()) {
                    steps.add(new String[] {step.group(1), step.group(2), ""});
                } else {
                    jclError = "statement " + (i + 1) + " is not //STEP EXEC PGM=NAME";
                }
            } else if (!line.startsWith("//") && !line.startsWith("/*") && !steps.isEmpty()) {
                // Every line that is not a statement joins the last step's in-stream data, whether
                // or not a DD * or DD DATA statement comes before it; in real JCL a program reads
                // only the data under such a DD statement.
                String[] step = steps.get(steps.size() - 1);
                step[2] += line + "\n";
            }
        }

        String ended;
        if (jclError != null) {
            job.finish("ERROR", "JCL ERROR", "JCLERROR");
            sysmsg.add("JCL ERROR: " + jclError);
            ended = "JCL ERROR";
        } else {
            int jobCode = 0;
            String abend = null;
            for (String[] step : steps) {
                int code = 0;
                if ("IDCAMS".equals(step[1])) {
                    // Only the first SET MAXCC counts, and no IDCAMS command is run; in real
                    // IDCAMS a later SET MAXCC or a failing command changes the final condition
                    // code.
                    Matcher maxcc = MAXCC.matcher(step[2]);
                    code = maxcc.find() ? Integer.parseInt(maxcc.group(1)) : 0;
                } else if (!"IEFBR14".equals(step[1])) {
                    abend = "S806";
                    sysmsg.add(step[0] + " PGM=" + step[1] + " ABEND=" + abend + " program not found");
                    break;
                }
                sysmsg.add(step[0] + " PGM=" + step[1] + " RC=" + String.format("%04d", code));
                jobCode = Math.max(jobCode, code);
            }
            if (abend != null) {
                job.finish("ABEND", abend, "ABEND");
                ended = "ABEND=" + abend;
            } else {
                String code = String.format("%04d", jobCode);
                job.finish("COMPLETION", "C" + code, "CC");
                ended = "RC=" + code;
            }
            job.active = true;
        }

        List<String> numbered = new ArrayList<String>();
        for (int i = 0; i < jcl.size(); i++) {
            numbered.add(String.format("%4d %s", i + 1, jcl.get(i)));
        }
        String prefix = job.time + " " + id + " " + job.name;
        job.addSpool(user, "JESMSGLG", Arrays.asList(prefix + " STARTED", prefix + " ENDED - " + ended));
        job.addSpool(user, "JESJCL", numbered);
        job.addSpool(user, "JESYSMSG", sysmsg);
        jobs.put(id, job);
        return id;
    }

    private static class Job {
        final String id;
        final String name;
        final String date;
        final String time;
        String returnStatus;
        String returnCode;
        String returnInfo;
        /**
         * A job that ran shows ACTIVE to the first status request, so that callers really poll.
         */
        boolean active = false;
        /**
         * Spool data set name to its lines, in the order the job wrote them.
         */
        final Map<String, List<String>> spool = new LinkedHashMap<String, List<String>>();

        Job(String id, String name) {
            LocalDateTime now = LocalDateTime.now();
            this.id = id;
            this.name = name;
            this.date = now.format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
            this.time = now.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        }

        void finish(String returnStatus, String returnCode, String returnInfo) {
            this.returnStatus = returnStatus;
            this.returnCode = returnCode;
            this.returnInfo = returnInfo;
        }

        void addSpool(String user, String ddName, List<String> lines) {
            spool.put(String.format("%s.%s.%s.D%07d.%s", user, name, id, spool.size() + 2, ddName), lines);
        }

        synchronized List<String> status() {
            List<String> lines = new ArrayList<String>(Arrays.asList("JOBNAME=" + name, "JOBID=" + id));
            if (active) {
                active = false;
                lines.add("STATUS=ACTIVE");
                return lines;
            }
            lines.addAll(Arrays.asList("STATUS=OUTPUT", "RETSTATUS=" + returnStatus, "RETCODE=" + returnCode, "RETINFO=" + returnInfo));
            for (Map.Entry<String, List<String>> ds : spool.entrySet()) {
                String ddName = ds.getKey().substring(ds.getKey().lastIndexOf('.') + 1);
                lines.add("DATASET=" + ds.getKey() + " " + ddName + " " + ds.getValue().size() + " " + date + " " + time);
            }
            return lines;
        }
    }
}
