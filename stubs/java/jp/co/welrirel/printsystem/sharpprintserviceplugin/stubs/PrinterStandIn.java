/*
 * STAND-IN for a network printer (a device that can't be had here): an SNMP v2c agent on
 * 127.0.0.1 UDP 161 that answers GET and GETNEXT from a table loaded from a properties file
 * (stubs/printer.properties), only for the community strings it is given, and a TCP listener on
 * the raw port the table reports that stores each job it receives as one file.
 * Run alone: see README ("Printer stand-in"); tests start and stop it in-process.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.stubs;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PrinterStandIn {

    private static final String HOST = "127.0.0.1";
    private static final int SNMP_PORT = 161;

    private final TreeMap<OID, Variable> table = new TreeMap<>();
    private final Set<String> communities = new HashSet<>();
    private final File outputDir;
    private final int rawPort;
    private final AtomicInteger jobCount = new AtomicInteger();
    private Snmp snmp;
    private ServerSocket rawServer;
    private Thread rawThread;

    public PrinterStandIn(Properties props) {
        for (String key : props.stringPropertyNames()) {
            if (Character.isDigit(key.charAt(0))) {
                table.put(new OID(key), toVariable(props.getProperty(key)));
            }
        }
        communities.addAll(Arrays.asList(props.getProperty("community", "public").split(",")));
        outputDir = new File(props.getProperty("output", "stubs/out"));
        Variable port = table.get(new OID(props.getProperty("rawport.oid", "0")));
        rawPort = port == null ? 9100 : port.toInt();
    }

    public static Properties load(File file) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        return props;
    }

    private static Variable toVariable(String value) {
        if (value.startsWith("oid:")) {
            return new OID(value.substring(4));
        } else if (value.startsWith("int:")) {
            return new Integer32(Integer.parseInt(value.substring(4)));
        } else if (value.startsWith("hex:")) {
            return OctetString.fromHexString(value.substring(4), ':');
        }
        return new OctetString(value);
    }

    public int getRawPort() {
        return rawPort;
    }

    public File getOutputDir() {
        return outputDir;
    }

    /** Starts the SNMP agent and the raw listener. */
    public void start() throws IOException {
        Files.createDirectories(outputDir.toPath());
        rawServer = new ServerSocket();
        rawServer.setReuseAddress(true);
        rawServer.bind(new InetSocketAddress(HOST, rawPort));
        rawThread = new Thread(this::acceptJobs, "raw-listener");
        rawThread.setDaemon(true);
        rawThread.start();

        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress(HOST + "/" + SNMP_PORT));
        snmp = new Snmp(transport);
        snmp.addCommandResponder(new CommandResponder() {
            @Override
            public void processPdu(CommandResponderEvent event) {
                answer(event);
            }
        });
        snmp.listen();
        System.out.println("printer stand-in: SNMP on " + HOST + ":" + SNMP_PORT + " (community " + communities
                + "), raw port " + HOST + ":" + rawPort + ", jobs stored in " + outputDir.getAbsolutePath());
    }

    /** Stops both listeners. */
    public void stop() throws IOException {
        if (snmp != null) {
            snmp.close();
            snmp = null;
        }
        if (rawServer != null) {
            rawServer.close();
            rawServer = null;
            // The port stays bound until the listener thread has left accept().
            try {
                rawThread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void answer(CommandResponderEvent event) {
        PDU request = event.getPDU();
        // An agent ignores requests with a community string it does not know.
        if (request == null || !communities.contains(new String(event.getSecurityName()))) {
            return;
        }
        // GETBULK, SET and every other request type get no answer here, whereas an SNMP v2c agent
        // answers GETBULK with the bindings that follow and answers SET with a response carrying
        // an error status; a client sending them here just waits until its timeout.
        if (request.getType() != PDU.GET && request.getType() != PDU.GETNEXT) {
            return;
        }
        PDU response = new PDU();
        response.setType(PDU.RESPONSE);
        response.setRequestID(request.getRequestID());
        for (VariableBinding vb : request.getVariableBindings()) {
            if (request.getType() == PDU.GET) {
                // A missing OID always gets noSuchInstance here, whereas an SNMP v2c agent gives
                // noSuchObject when the object itself is not implemented and keeps noSuchInstance
                // for a known object with a missing instance.
                Variable value = table.get(vb.getOid());
                response.add(new VariableBinding(vb.getOid(), value != null ? value : Null.noSuchInstance));
            } else {
                Map.Entry<OID, Variable> next = table.higherEntry(vb.getOid());
                response.add(next != null ? new VariableBinding(next.getKey(), next.getValue())
                        : new VariableBinding(vb.getOid(), Null.endOfMibView));
            }
        }
        event.setProcessed(true);
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
                    event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), response,
                    event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
        } catch (MessageException e) {
            System.out.println("printer stand-in: no answer sent: " + e.getMessage());
        }
    }

    private void acceptJobs() {
        ServerSocket server = rawServer;
        while (server != null && !server.isClosed()) {
            try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                File job = new File(outputDir, "job-" + System.currentTimeMillis() + "-" + jobCount.incrementAndGet() + ".prn");
                long size = Files.copy(in, job.toPath());
                System.out.println("printer stand-in: job received, " + size + " bytes, stored as " + job.getAbsolutePath());
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    public static void main(String[] args) throws Exception {
        PrinterStandIn printer = new PrinterStandIn(load(new File(args.length > 0 ? args[0] : System.getProperty("printer", "stubs/printer.properties"))));
        printer.start();
        System.out.println("printer stand-in: running, Ctrl-C stops it");
        Thread.currentThread().join();
    }
}
