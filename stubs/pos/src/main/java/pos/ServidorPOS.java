/*
 * Stand-in for the restaurant's POS server (the point of sale the kitchen tablets register with).
 * It replaces that server for local runs and does its work on the data in datos.json (employees,
 * kitchen groups, salons, a delivery zone, tables, print zones, articles and a few open tickets):
 *  - TCP 10256: one JSON order per connection. The master-data orders 4, 11, 8, 24, 23, 17, 12, 18
 *    are answered with one line each to the peer's port 10301; the print orders 16 and 45 are
 *    printed here as the kitchen printer would print them.
 *  - RabbitMQ on 127.0.0.1: declares ServicioGestores (direct) and Tablets (fanout), consumes the
 *    tablets' cambio_estado messages, updates its tickets and forwards each change to Tablets.
 *  - HTTP 3002: GET /api/tickets?pagina=N (with the tablet's filters) and GET /api/id_ticket/<id>.
 *  - Typed commands for what a waiter does at the POS (type "ayuda").
 * Start: mvn -q -f stubs/pos/pom.xml compile exec:java
 */
package pos;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ServidorPOS {

    static final String HOST = "127.0.0.1";
    static final int PUERTO_ORDENES = 10256;
    static final int PUERTO_TABLET = 10301;
    static final int PUERTO_HTTP = 3002;
    static final int TICKETS_POR_PAGINA = 2;
    // User and password: the literal of the URI in the app's clases/MQTTActivity.java.
    static final String URI_AMQP = "amqp://Glop:PASSWORD_PLACEHOLDER@" + HOST + ":5672";
    static final String[] COMENTARIOS = {"COMENT_UNO", "COMENT_DOS", "COMENT_TRES", "COMENT_CUATRO", "COMENT_CINCO"};

    static class Linea {
        int id, idTicket, articulo, estado, empleado;
        double unidades;
        long llegada, tPreparacion, difPreparacion, tServir, difServir, tServido, difServido, tReclamado;
        List<String> comentarios = new ArrayList<>();
    }

    static class Ticket {
        int id, comensales, empleado, numDocumento = -1;
        Integer mesa, zonaReparto;
        String notas = "", fechaReparto = "";
        long llegada;
        boolean cobrado;
        List<Linea> lineas = new ArrayList<>();
    }

    static final Object lock = new Object();
    static JSONObject datos;
    static final Map<Integer, JSONObject> articulos = new LinkedHashMap<>();
    static final Map<Integer, JSONObject> mesas = new LinkedHashMap<>();
    static final Map<Integer, String> salones = new LinkedHashMap<>();
    static final Map<Integer, String> empleados = new LinkedHashMap<>();
    static final Map<Integer, String> zonasImpresion = new LinkedHashMap<>();
    static final Map<Integer, Ticket> tickets = new TreeMap<>();
    static int sigTicket = 1, sigLinea = 1;
    static volatile String tablet = HOST;
    static Channel canal;

    public static void main(String[] args) throws Exception {
        iniciar(args.length > 0 ? args[0] : "datos.json");
        System.out.println("POS listo: ordenes TCP " + PUERTO_ORDENES + ", HTTP " + PUERTO_HTTP
                + ", respuestas a <tablet>:" + PUERTO_TABLET + ". Escriba \"ayuda\".");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String linea;
        while ((linea = in.readLine()) != null) {
            linea = linea.trim();
            if (linea.equals("salir")) break;
            if (linea.isEmpty()) continue;
            try {
                comando(linea.split("\\s+"));
            } catch (RuntimeException e) {
                System.out.println("Error: " + e.getMessage());
            }
        }
        System.exit(0);
    }

    /** Loads the data and opens AMQP, TCP 10256 and HTTP 3002 (also the entry point for in-process use). */
    public static void iniciar(String fichero) throws Exception {
        cargarDatos(fichero);
        iniciarAmqp();
        iniciarOrdenes();
        iniciarHttp();
    }

    // ---------------------------------------------------------------- data

    static void cargarDatos(String fichero) throws IOException {
        datos = new JSONObject(new String(Files.readAllBytes(Paths.get(fichero)), StandardCharsets.UTF_8));
        for (Object o : datos.getJSONArray("articulos")) articulos.put(((JSONObject) o).getInt("id"), (JSONObject) o);
        for (Object o : datos.getJSONArray("mesas")) mesas.put(((JSONObject) o).getInt("id"), (JSONObject) o);
        for (Object o : datos.getJSONArray("salones")) salones.put(((JSONObject) o).getInt("id"), ((JSONObject) o).getString("nombre"));
        for (Object o : datos.getJSONArray("empleados")) empleados.put(((JSONObject) o).getInt("id"), ((JSONObject) o).getString("nombre"));
        for (Object o : datos.getJSONArray("zonas_impresion")) zonasImpresion.put(((JSONObject) o).getInt("id"), ((JSONObject) o).getString("descripcion"));
        long ahora = System.currentTimeMillis();
        for (Object o : datos.getJSONArray("tickets")) {
            JSONObject jt = (JSONObject) o;
            Ticket t = new Ticket();
            t.id = jt.getInt("id");
            t.mesa = jt.has("mesa") ? jt.getInt("mesa") : null;
            t.zonaReparto = jt.has("zona_reparto") ? jt.getInt("zona_reparto") : null;
            t.comensales = jt.getInt("comensales");
            t.empleado = jt.getInt("empleado");
            t.notas = jt.getString("notas");
            t.llegada = ahora;
            for (Object ol : jt.getJSONArray("lineas")) {
                JSONObject jl = (JSONObject) ol;
                Linea l = nuevaLinea(t, jl.getInt("articulo"), Double.parseDouble(jl.getString("unidades")), ahora);
                l.id = jl.getInt("id");
                for (Object c : jl.getJSONArray("comentarios")) l.comentarios.add((String) c);
                ponerEstado(l, jl.getInt("estado"));
                sigLinea = Math.max(sigLinea, l.id + 1);
            }
            tickets.put(t.id, t);
            sigTicket = Math.max(sigTicket, t.id + 1);
        }
    }

    static Linea nuevaLinea(Ticket t, int articulo, double unidades, long ahora) {
        if (!articulos.containsKey(articulo)) throw new IllegalArgumentException("articulo desconocido " + articulo);
        Linea l = new Linea();
        l.id = sigLinea++;
        l.idTicket = t.id;
        l.articulo = articulo;
        l.unidades = unidades;
        l.empleado = t.empleado;
        l.llegada = ahora;
        t.lineas.add(l);
        return l;
    }

    /** Sets the state and stamps the moment the line entered it, with the time spent before. */
    static void ponerEstado(Linea l, int estado) {
        long ahora = System.currentTimeMillis();
        switch (estado) {
            case 1: l.tPreparacion = ahora; l.difPreparacion = ahora - l.llegada; break;
            case 2: l.tServir = ahora; l.difServir = ahora - (l.tPreparacion > 0 ? l.tPreparacion : l.llegada); break;
            case 3: l.tServido = ahora; l.difServido = ahora - (l.tServir > 0 ? l.tServir : l.llegada); break;
            case -1: l.tReclamado = ahora; break;
            default: break;
        }
        l.estado = estado;
    }

    static Linea buscarLinea(int id) {
        for (Ticket t : tickets.values()) for (Linea l : t.lineas) if (l.id == id) return l;
        return null;
    }

    static Ticket ticket(String id) {
        Ticket t = tickets.get(Integer.parseInt(id));
        if (t == null) throw new IllegalArgumentException("ticket desconocido " + id);
        return t;
    }

    static Integer salonDe(Ticket t) {
        return t.mesa == null ? null : mesas.get(t.mesa).getInt("salon");
    }

    static int grupoDe(Linea l) { return articulos.get(l.articulo).getInt("grupo"); }

    static int zonaDe(Linea l) { return articulos.get(l.articulo).optInt("zona", -1); }

    static String s(long v) { return String.valueOf(v); }

    static String unidades(double u) { return u == Math.rint(u) ? s((long) u) : String.valueOf(u); }

    static String momento(long t) { return t == 0 ? "" : s(t); }

    /** Typed text may not carry % or +: the tablet turns both into spaces. */
    static String limpio(String texto) { return texto.replace('%', ' ').replace('+', ' '); }

    static String atr(String nombre, Object valor) {
        String v = limpio(String.valueOf(valor)).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        return " " + nombre + "=\"" + v + "\"";
    }

    // ---------------------------------------------------------------- messages in the app's format

    static JSONObject lineaJson(Linea l) {
        JSONObject o = new JSONObject();
        o.put("ID_LIN_TICKET", s(l.id));
        o.put("ID_TICKET", s(l.idTicket));
        o.put("DESCRIPCION_COCINA", articulos.get(l.articulo).getString("descripcion"));
        o.put("ID_ARTICULO", s(l.articulo));
        o.put("UNIDADES", unidades(l.unidades));
        o.put("ESTADO", s(l.estado));
        o.put("BASE", "");
        o.put("HORA_LLEGADA", s(l.llegada));
        o.put("TIEMPO_PREPARACION", momento(l.tPreparacion));
        o.put("TIEMPO_PREPARACION_DIFERENCIA", l.tPreparacion == 0 ? "" : s(l.difPreparacion));
        o.put("TIEMPO_SERVIR", momento(l.tServir));
        o.put("TIEMPO_SERVIR_DIFERENCIA", l.tServir == 0 ? "" : s(l.difServir));
        o.put("TIEMPO_SERVIDO", momento(l.tServido));
        o.put("TIEMPO_SERVIDO_DIFERENCIA", l.tServido == 0 ? "" : s(l.difServido));
        o.put("TIEMPO_RECLAMADO", momento(l.tReclamado));
        o.put("ID_EMPLEADO", s(l.empleado));
        o.put("ID_GRUPO_COCINA", s(grupoDe(l)));
        for (int i = 0; i < COMENTARIOS.length; i++) o.put(COMENTARIOS[i], i < l.comentarios.size() ? l.comentarios.get(i) : "");
        o.put("ES_MENU", "0");
        return o;
    }

    static JSONObject ticketJson(Ticket t, List<Linea> lineas) {
        Integer salon = salonDe(t);
        JSONObject o = new JSONObject();
        o.put("ID_TICKET", s(t.id));
        o.put("ID", s(t.id));
        o.put("COMENSALES", s(t.comensales));
        o.put("NOTAS", t.notas);
        o.put("NUM_ECOM", "");
        o.put("ID_MESA", t.mesa == null ? "" : s(t.mesa));
        o.put("ID_SALON", salon == null ? "" : s(salon));
        o.put("HORA_LLEGADA", s(t.llegada));
        o.put("ID_EMPLEADO", s(t.empleado));
        o.put("NUM_DOCUMENTO", s(t.numDocumento));
        o.put("COD_DIRECCION", t.zonaReparto == null ? "" : s(t.id));
        o.put("FECHA_PREPARACION", t.fechaReparto);
        o.put("INSTALACION", "");
        o.put("WEB", "");
        o.put("RECOGER", "0");
        o.put("ZONA_REPARTO", t.zonaReparto == null ? "" : s(t.zonaReparto));
        if (lineas != null) {
            JSONArray a = new JSONArray();
            for (Linea l : lineas) a.put(lineaJson(l));
            o.put("LINEAS", a);
        }
        return o;
    }

    /** The ticket as the one-line ticket XML the tablet reads on port 10301. */
    static String ticketXml(Ticket t) {
        Integer salon = salonDe(t);
        StringBuilder sb = new StringBuilder("<TIS><C><T");
        sb.append(atr("IT", t.id)).append(atr("CO", t.comensales)).append(atr("IM", t.mesa == null ? "" : t.mesa))
                .append(atr("SS", salon == null ? "" : salon)).append(atr("ND", t.numDocumento))
                .append(atr("CD", t.zonaReparto == null ? "" : t.id)).append(atr("FR", t.fechaReparto))
                .append(atr("II", "")).append(atr("NT", t.notas)).append(atr("RE", "0"))
                .append(atr("SZ", t.zonaReparto == null ? "" : t.zonaReparto)).append(atr("AL", t.notas))
                .append(atr("CC", t.empleado)).append(atr("HORA_LLEGADA", t.llegada)).append("/></C>");
        for (Linea l : t.lineas) {
            sb.append("<AI><TL").append(atr("IL", l.id)).append(atr("IA", l.articulo)).append(atr("IE", l.empleado))
                    .append(atr("IG", grupoDe(l))).append(atr("U", unidades(l.unidades)))
                    .append(atr("DC", articulos.get(l.articulo).getString("descripcion"))).append(atr("E", l.estado))
                    .append(atr("TIEMPO_LLEGADA", l.llegada));
            if (l.tPreparacion > 0) sb.append(atr("TIEMPO_PREPARACION", l.tPreparacion)).append(atr("TIEMPO_PREPARACION_DIFERENCIA", l.difPreparacion));
            if (l.tServir > 0) sb.append(atr("TIEMPO_SERVIR", l.tServir)).append(atr("TIEMPO_SERVIR_DIFERENCIA", l.difServir));
            if (l.tServido > 0) sb.append(atr("TIEMPO_SERVIDO", l.tServido)).append(atr("TIEMPO_SERVIDO_DIFERENCIA", l.difServido));
            if (l.tReclamado > 0) sb.append(atr("TIEMPO_RECLAMADO", l.tReclamado));
            sb.append("/>");
            if (!l.comentarios.isEmpty()) {
                sb.append("<DI>");
                for (String c : l.comentarios) sb.append("<CI").append(atr("IX", l.id)).append(atr("U", "1")).append(atr("C", c)).append("/>");
                sb.append("</DI>");
            }
            sb.append("</AI>");
        }
        return sb.append("</TIS>").toString();
    }

    /** Reply line for a master-data order, or null for an order without reply. */
    static String respuesta(int orden) {
        StringBuilder sb = new StringBuilder();
        switch (orden) {
            case 4:
                for (Map.Entry<Integer, String> e : empleados.entrySet())
                    sb.append("<E").append(atr("IE", e.getKey())).append(atr("D", e.getValue())).append("/>");
                return "<B4>" + sb + "</B4>";
            case 11:
                for (Object o : datos.getJSONArray("grupos_cocina")) {
                    JSONObject g = (JSONObject) o;
                    sb.append("<G").append(atr("IG", g.getInt("id"))).append(atr("D", g.getString("descripcion"))).append(atr("O", g.getInt("orden"))).append("/>");
                }
                return "<B11>" + sb + "</B11>";
            case 8:
                for (Map.Entry<Integer, String> e : salones.entrySet())
                    sb.append("<S").append(atr("SS", e.getKey())).append(atr("D", e.getValue())).append("/>");
                return "<B8>" + sb + "</B8>";
            case 24:
                for (Object o : datos.getJSONArray("zonas_reparto")) {
                    JSONObject z = (JSONObject) o;
                    sb.append("<Z").append(atr("SZ", z.getInt("zona"))).append(atr("D", z.getString("descripcion"))).append(atr("RE", z.getString("recoger"))).append("/>");
                }
                return "<B15>" + sb + "</B15>";
            case 23:
                for (JSONObject m : mesas.values())
                    sb.append("<M").append(atr("IM", m.getInt("id"))).append(atr("SS", m.getInt("salon"))).append(atr("N", m.getString("numero"))).append("/>");
                return "<B14>" + sb + "</B14>";
            case 12:
                for (JSONObject a : articulos.values())
                    sb.append("<A").append(atr("IA", a.getInt("id"))).append(atr("D", a.getString("descripcion"))).append(atr("IG", a.getInt("grupo"))).append("/>");
                return "<B2>" + sb + "</B2>";
            case 17: {
                JSONArray zonas = new JSONArray();
                for (Map.Entry<Integer, String> e : zonasImpresion.entrySet()) zonas.put(new JSONObject().put("ID", e.getKey()).put("D", e.getValue()));
                return "{\"operacion\":\"ZI\",\"zonas\":" + zonas + "}";
            }
            case 18: {
                JSONArray zonas = new JSONArray();
                for (JSONObject a : articulos.values())
                    if (a.has("zona")) zonas.put(new JSONObject().put("IA", a.getInt("id")).put("IZ", a.getInt("zona")));
                return "{\"operacion\":\"ZA\",\"zonas\":" + zonas + "}";
            }
            default:
                return null;
        }
    }

    /** Sends one line to the tablet's port 10301 on its own connection. */
    static synchronized void enviar(String mensaje) {
        try (Socket s = new Socket(tablet, PUERTO_TABLET);
             PrintWriter out = new PrintWriter(new java.io.OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true)) {
            out.print(mensaje + "\n");
            out.flush();
            System.out.println("-> " + tablet + ":" + PUERTO_TABLET + " " + mensaje);
        } catch (IOException e) {
            System.out.println("No se pudo enviar a " + tablet + ":" + PUERTO_TABLET + " (" + e.getMessage() + "): " + mensaje);
        }
    }

    // ---------------------------------------------------------------- TCP 10256

    static void iniciarOrdenes() throws IOException {
        final ServerSocket servidor = new ServerSocket(PUERTO_ORDENES, 50, InetAddress.getByName(HOST));
        Thread hilo = new Thread(() -> {
            while (true) {
                try {
                    final Socket s = servidor.accept();
                    new Thread(() -> atenderOrden(s)).start();
                } catch (IOException e) {
                    System.out.println("Ordenes: " + e.getMessage());
                }
            }
        });
        hilo.setDaemon(true);
        hilo.start();
    }

    static void atenderOrden(Socket s) {
        try (Socket socket = s; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            String texto = in.readLine();
            if (texto == null || texto.trim().isEmpty()) return;
            tablet = socket.getInetAddress().getHostAddress();
            System.out.println("<- orden " + texto.trim() + " de " + tablet);
            JSONObject orden = new JSONObject(texto);
            int n = orden.getInt("orden");
            if (n == 16 || n == 45) {
                int estado = orden.getInt("estado");
                List<Linea> lineas = new ArrayList<>();
                synchronized (lock) {
                    if (n == 16) {
                        for (Ticket t : tickets.values()) for (Linea l : t.lineas) if (!t.cobrado && l.estado == estado) lineas.add(l);
                    } else {
                        for (String id : orden.get("lineas").toString().split(",")) {
                            Linea l = id.trim().isEmpty() ? null : buscarLinea(Integer.parseInt(id.trim()));
                            if (l != null) lineas.add(l);
                        }
                    }
                    imprimir("orden " + n + ", estado " + nombreEstado(estado), lineas);
                }
                return;
            }
            String respuesta;
            synchronized (lock) {
                respuesta = respuesta(n);
            }
            if (respuesta == null) System.out.println("Orden desconocida: " + texto);
            else enviar(respuesta);
        } catch (Exception e) {
            System.out.println("Orden no valida: " + e);
        }
    }

    static String nombreEstado(int estado) {
        switch (estado) {
            case -1: return "RECLAMADO";
            case 0: return "RECIBIDO";
            case 1: return "PREPARACION";
            case 2: return "PARA SERVIR";
            case 3: return "SERVIDO";
            default: return String.valueOf(estado);
        }
    }

    static String dondeEsta(Ticket t) {
        if (t.zonaReparto != null) return "REPARTO zona " + t.zonaReparto;
        if (t.mesa == null) return "BARRA";
        return "MESA " + mesas.get(t.mesa).getString("numero") + " " + salones.get(salonDe(t));
    }

    /** What the kitchen printer prints: one note per print zone and ticket. */
    static void imprimir(String motivo, List<Linea> lineas) {
        Map<Integer, Map<Integer, List<Linea>>> porZona = new TreeMap<>();
        for (Linea l : lineas)
            porZona.computeIfAbsent(zonaDe(l), k -> new TreeMap<>()).computeIfAbsent(l.idTicket, k -> new ArrayList<>()).add(l);
        String hora = new SimpleDateFormat("HH:mm").format(new Date());
        StringBuilder sb = new StringBuilder();
        if (porZona.isEmpty()) sb.append("[IMPRESORA] (").append(motivo).append(") nada que imprimir\n");
        for (Map.Entry<Integer, Map<Integer, List<Linea>>> zona : porZona.entrySet()) {
            for (Map.Entry<Integer, List<Linea>> porTicket : zona.getValue().entrySet()) {
                Ticket t = tickets.get(porTicket.getKey());
                sb.append("+----------------------------------------+\n");
                sb.append("| IMPRESORA ").append(zonasImpresion.getOrDefault(zona.getKey(), "SIN ZONA")).append("  (").append(motivo).append(")\n");
                sb.append("| TICKET ").append(porTicket.getKey()).append("  ").append(t == null ? "" : dondeEsta(t)).append("  ").append(hora).append("\n");
                if (t != null) sb.append("| ").append(empleados.getOrDefault(t.empleado, "")).append("  ").append(t.comensales).append(" COMENSALES  ").append(t.notas).append("\n");
                for (Linea l : porTicket.getValue()) {
                    sb.append("|   ").append(unidades(l.unidades)).append(" x ").append(articulos.get(l.articulo).getString("descripcion")).append("\n");
                    for (String c : l.comentarios) sb.append("|       - ").append(c).append("\n");
                }
                sb.append("+----------------------------------------+\n");
            }
        }
        System.out.print(sb);
    }

    // ---------------------------------------------------------------- AMQP

    static void iniciarAmqp() {
        try {
            ConnectionFactory factory = new ConnectionFactory();
            factory.setUri(URI_AMQP);
            Connection conexion = factory.newConnection();
            canal = conexion.createChannel();
            canal.exchangeDeclare("ServicioGestores", "direct", true);
            canal.exchangeDeclare("Tablets", "fanout", true);
            canal.queueDeclare("Servidor", false, false, false, null);
            canal.queueBind("Servidor", "ServicioGestores", "Servidor");
            canal.basicConsume("Servidor", true, new DefaultConsumer(canal) {
                @Override
                public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties propiedades, byte[] cuerpo) {
                    String mensaje = new String(cuerpo, StandardCharsets.UTF_8);
                    System.out.println("<- AMQP " + mensaje);
                    try {
                        JSONObject o = new JSONObject(mensaje);
                        if ("cambio_estado".equals(o.optString("accion")) && o.has("id_linea"))
                            cambiarEstado(o.getString("id_linea"), Integer.parseInt(o.get("estado").toString()), "tablet");
                    } catch (Exception e) {
                        System.out.println("Mensaje AMQP no valido: " + e);
                    }
                }
            });
            System.out.println("AMQP: ServicioGestores (direct) y Tablets (fanout) declarados en " + HOST + ":5672");
        } catch (Exception e) {
            System.out.println("AMQP no disponible (" + e + "); sigo sin RabbitMQ.");
        }
    }

    static void publicar(JSONObject mensaje) {
        if (canal == null) {
            System.out.println("Sin RabbitMQ, no se publica: " + mensaje);
            return;
        }
        synchronized (ServidorPOS.class) {
            try {
                canal.basicPublish("Tablets", "", null, mensaje.toString().getBytes(StandardCharsets.UTF_8));
                System.out.println("-> Tablets " + mensaje);
            } catch (IOException e) {
                System.out.println("No se pudo publicar: " + e.getMessage());
            }
        }
    }

    static JSONObject mensajeLineas(List<Linea> lineas) {
        JSONArray a = new JSONArray();
        for (Linea l : lineas) a.put(lineaJson(l));
        return new JSONObject().put("accion", "cambio_estado").put("linea", a);
    }

    /** A state change, from a tablet or typed here: update the lines, show them and forward them to Tablets. */
    static void cambiarEstado(String ids, int estado, String origen) {
        List<Linea> cambiadas = new ArrayList<>();
        JSONObject mensaje;
        synchronized (lock) {
            for (String id : ids.split(",")) {
                if (id.trim().isEmpty()) continue;
                Linea l = buscarLinea(Integer.parseInt(id.trim()));
                if (l == null) {
                    System.out.println("Linea desconocida " + id);
                    continue;
                }
                System.out.println("[" + origen + "] ticket " + l.idTicket + ", linea " + l.id + " " + articulos.get(l.articulo).getString("descripcion")
                        + ": " + nombreEstado(l.estado) + " -> " + nombreEstado(estado));
                ponerEstado(l, estado);
                cambiadas.add(l);
            }
            if (cambiadas.isEmpty()) return;
            mensaje = mensajeLineas(cambiadas);
        }
        publicar(mensaje);
    }

    // ---------------------------------------------------------------- HTTP 3002

    static void iniciarHttp() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(HOST, PUERTO_HTTP), 0);
        http.createContext("/api/tickets", ServidorPOS::apiTickets);
        http.createContext("/api/id_ticket/", ServidorPOS::apiIdTicket);
        http.start();
    }

    static void responder(HttpExchange ex, int codigo, String cuerpo) throws IOException {
        byte[] bytes = cuerpo.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(codigo, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** Query parameters; "g_cocina[]" and "g_cocina%5B%5D" both give "g_cocina". */
    static Map<String, List<String>> parametros(String query) {
        Map<String, List<String>> p = new HashMap<>();
        if (query == null) return p;
        for (String par : query.split("&")) {
            if (par.isEmpty()) continue;
            String[] kv = par.split("=", 2);
            String clave = URLDecoder.decode(kv[0], StandardCharsets.UTF_8).replace("[]", "");
            p.computeIfAbsent(clave, k -> new ArrayList<>()).add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return p;
    }

    static void apiTickets(HttpExchange ex) throws IOException {
        Map<String, List<String>> p = parametros(ex.getRequestURI().getRawQuery());
        System.out.println("<- HTTP " + ex.getRequestURI());
        List<String> zonasReparto = p.getOrDefault("z_reparto", List.of());
        List<String> salonesFiltro = p.getOrDefault("salones", List.of());
        List<String> grupos = p.getOrDefault("g_cocina", List.of());
        List<String> zonasImp = p.getOrDefault("zona_imp", List.of());
        int pagina = Integer.parseInt(p.getOrDefault("pagina", List.of("1")).get(0));
        List<JSONObject> filtrados = new ArrayList<>();
        synchronized (lock) {
            for (Ticket t : tickets.values()) {
                if (t.cobrado) continue;
                if (!zonasReparto.isEmpty() || !salonesFiltro.isEmpty()) {
                    boolean enSalon = salonDe(t) != null && salonesFiltro.contains(s(salonDe(t)));
                    boolean enZona = t.zonaReparto != null && zonasReparto.contains(s(t.zonaReparto));
                    if (!enSalon && !enZona) continue;
                }
                List<Linea> lineas = new ArrayList<>();
                for (Linea l : t.lineas) {
                    if (!grupos.isEmpty() && !grupos.contains(s(grupoDe(l)))) continue;
                    if (!zonasImp.isEmpty() && !zonasImp.contains(s(zonaDe(l)))) continue;
                    lineas.add(l);
                }
                if (!lineas.isEmpty()) filtrados.add(ticketJson(t, lineas));
            }
        }
        int paginas = Math.max(1, (filtrados.size() + TICKETS_POR_PAGINA - 1) / TICKETS_POR_PAGINA);
        JSONArray data = new JSONArray();
        for (int i = (pagina - 1) * TICKETS_POR_PAGINA; i >= 0 && i < Math.min(filtrados.size(), pagina * TICKETS_POR_PAGINA); i++)
            data.put(filtrados.get(i));
        JSONObject r = new JSONObject()
                .put("paginacion", new JSONObject().put("pagina", s(pagina)).put("paginasTotales", s(paginas)))
                .put("data", data);
        responder(ex, 200, r.toString());
    }

    static void apiIdTicket(HttpExchange ex) throws IOException {
        System.out.println("<- HTTP " + ex.getRequestURI());
        String id = ex.getRequestURI().getPath().substring("/api/id_ticket/".length());
        String cuerpo = null;
        synchronized (lock) {
            try {
                Ticket t = tickets.get(Integer.parseInt(id));
                if (t != null) cuerpo = ticketJson(t, null).toString();
            } catch (NumberFormatException ignorada) {
            }
        }
        if (cuerpo == null) responder(ex, 404, "{}");
        else responder(ex, 200, cuerpo);
    }

    // ---------------------------------------------------------------- typed commands

    static final String AYUDA = String.join("\n",
            "Ordenes del camarero (las respuestas van a la ultima tablet que pidio algo, " + HOST + " al principio):",
            "  tickets                                   lista los tickets y sus lineas",
            "  nuevo <mesa|barra|reparto> <articulo>[*uds][:comentario_con_guiones_bajos] ...",
            "                                            ticket nuevo (o lineas nuevas en la mesa ocupada), por AMQP",
            "  estado <linea,...> <-1|0|1|2|3>           cambio de estado desde otra tablet, por AMQP",
            "  anular <linea> [uds]                      ANULACION por " + PUERTO_TABLET,
            "  reclamar <linea,...>                      REIMPRESION por " + PUERTO_TABLET,
            "  cobrar <ticket>                           COBRO por " + PUERTO_TABLET,
            "  traspasar <ticket> <mesa>                 TRASPASO por " + PUERTO_TABLET,
            "  xml <ticket>                              el ticket como XML por " + PUERTO_TABLET,
            "  aviso <ticket> [minutos] [notas...]       aviso de reparto (TD) por " + PUERTO_TABLET,
            "  salir");

    static void comando(String[] p) {
        switch (p[0]) {
            case "ayuda": System.out.println(AYUDA); break;
            case "tickets": listar(); break;
            case "nuevo": nuevo(p); break;
            case "estado": cambiarEstado(p[1], Integer.parseInt(p[2]), "otra tablet"); break;
            case "anular": anular(p); break;
            case "reclamar": reclamar(p[1]); break;
            case "cobrar": cobrar(p[1]); break;
            case "traspasar": traspasar(p[1], Integer.parseInt(p[2])); break;
            case "xml": {
                String xml;
                synchronized (lock) {
                    xml = ticketXml(ticket(p[1]));
                }
                enviar(xml);
                break;
            }
            case "aviso": aviso(p); break;
            default: System.out.println("Orden desconocida; escriba \"ayuda\".");
        }
    }

    static void listar() {
        synchronized (lock) {
            for (Ticket t : tickets.values()) {
                System.out.println("TICKET " + t.id + "  " + dondeEsta(t) + "  " + empleados.getOrDefault(t.empleado, "")
                        + (t.cobrado ? "  COBRADO" : "") + (t.fechaReparto.isEmpty() ? "" : "  REPARTO " + t.fechaReparto) + "  " + t.notas);
                for (Linea l : t.lineas)
                    System.out.println("   linea " + l.id + ": " + unidades(l.unidades) + " x " + articulos.get(l.articulo).getString("descripcion")
                            + " [" + nombreEstado(l.estado) + "]" + (l.comentarios.isEmpty() ? "" : " " + l.comentarios));
            }
        }
    }

    static void nuevo(String[] p) {
        if (p.length < 3) throw new IllegalArgumentException("uso: nuevo <mesa|barra|reparto> <articulo>[*uds][:comentario] ...");
        JSONObject cabecera = null, lineas;
        synchronized (lock) {
            Ticket t = null;
            Integer mesa = null, zona = null;
            if (p[1].equals("reparto")) {
                zona = datos.getJSONArray("zonas_reparto").getJSONObject(0).getInt("zona");
            } else if (!p[1].equals("barra")) {
                mesa = Integer.parseInt(p[1]);
                if (!mesas.containsKey(mesa)) throw new IllegalArgumentException("mesa desconocida " + mesa);
                for (Ticket abierto : tickets.values()) if (!abierto.cobrado && mesa.equals(abierto.mesa)) t = abierto;
            }
            long ahora = System.currentTimeMillis();
            boolean esNuevo = t == null;
            if (esNuevo) {
                t = new Ticket();
                t.id = sigTicket;
                t.mesa = mesa;
                t.zonaReparto = zona;
                t.comensales = 1;
                t.empleado = empleados.keySet().iterator().next();
                t.llegada = ahora;
            }
            List<Linea> nuevas = new ArrayList<>();
            List<Linea> anteriores = new ArrayList<>(t.lineas);
            try {
                for (String item : Arrays.copyOfRange(p, 2, p.length)) {
                    String[] ac = item.split(":", 2);
                    String[] au = ac[0].split("\\*", 2);
                    Linea l = nuevaLinea(t, Integer.parseInt(au[0]), au.length > 1 ? Double.parseDouble(au[1]) : 1, ahora);
                    if (ac.length > 1) l.comentarios.add(limpio(ac[1].replace('_', ' ')));
                    nuevas.add(l);
                }
            } catch (RuntimeException e) {
                t.lineas = anteriores;
                throw e;
            }
            if (esNuevo) {
                sigTicket++;
                tickets.put(t.id, t);
                cabecera = new JSONObject().put("accion", "cambio_estado").put("cabecera", new JSONArray().put(ticketJson(t, null)));
            }
            lineas = mensajeLineas(nuevas);
            System.out.println((esNuevo ? "Ticket nuevo " : "Lineas nuevas en el ticket ") + t.id + " (" + dondeEsta(t) + ")");
        }
        if (cabecera != null) publicar(cabecera);
        publicar(lineas);
    }

    static void anular(String[] p) {
        String mensaje;
        synchronized (lock) {
            Linea l = buscarLinea(Integer.parseInt(p[1]));
            if (l == null) throw new IllegalArgumentException("linea desconocida " + p[1]);
            double uds = p.length > 2 ? Double.parseDouble(p[2]) : l.unidades;
            l.unidades -= uds;
            if (l.unidades <= 0) tickets.get(l.idTicket).lineas.remove(l);
            mensaje = new JSONObject().put("operacion", "ANULACION")
                    .put("lineas", new JSONArray().put(new JSONObject().put("ID", s(l.id)).put("U", unidades(uds)))).toString();
        }
        enviar(mensaje);
    }

    static void reclamar(String ids) {
        StringBuilder validas = new StringBuilder();
        synchronized (lock) {
            for (String id : ids.split(",")) {
                Linea l = buscarLinea(Integer.parseInt(id.trim()));
                if (l == null) throw new IllegalArgumentException("linea desconocida " + id);
                ponerEstado(l, -1);
                validas.append(validas.length() == 0 ? "" : ",").append(l.id);
            }
        }
        enviar("REIMPRESION_" + validas);
    }

    static void cobrar(String id) {
        synchronized (lock) {
            Ticket t = ticket(id);
            t.cobrado = true;
            t.numDocumento = t.id;
        }
        enviar(new JSONObject().put("operacion", "COBRO").put("IT", id).toString());
    }

    static void traspasar(String id, int mesa) {
        String mensaje;
        synchronized (lock) {
            Ticket origen = ticket(id);
            if (!mesas.containsKey(mesa)) throw new IllegalArgumentException("mesa desconocida " + mesa);
            Ticket destino = null;
            for (Ticket t : tickets.values()) if (t != origen && !t.cobrado && Integer.valueOf(mesa).equals(t.mesa)) destino = t;
            if (destino == null) {
                origen.mesa = mesa;
                origen.zonaReparto = null;
            } else {
                for (Linea l : origen.lineas) l.idTicket = destino.id;
                destino.lineas.addAll(origen.lineas);
                tickets.remove(origen.id);
            }
            mensaje = "TRASPASO_" + origen.id + "_" + (destino == null ? 0 : destino.id) + "_" + mesa + "_" + mesas.get(mesa).getInt("salon");
        }
        enviar(mensaje);
    }

    static void aviso(String[] p) {
        String mensaje;
        synchronized (lock) {
            Ticket t = ticket(p[1]);
            int minutos = p.length > 2 ? Integer.parseInt(p[2]) : 30;
            t.fechaReparto = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + minutos * 60000L));
            if (p.length > 3) t.notas = limpio(String.join(" ", Arrays.copyOfRange(p, 3, p.length)));
            mensaje = "<TD" + atr("ID_TICKET", t.id) + atr("FECHA_REPARTO", t.fechaReparto) + atr("NOTAS", t.notas) + "/>";
        }
        enviar(mensaje);
    }
}
