/*
 * Connects the app to a RabbitMQ broker: outgoing text is queued and sent by one background
 * thread, and a second thread consumes a per-device queue and turns state-change messages into
 * Ticket and Linea objects. Constructing an instance stores the Context in a static field, builds
 * the broker URI from preferences, starts the publisher and, if none is running yet, the consumer.
 * The publisher drains a shared deque with publisher confirms, putting a failed message back at
 * the front and reconnecting until a shared failure limit is reached. The consumer parses JSON,
 * stores tickets, lines and details through the database helpers, and hands the results to local
 * receivers in a broadcast.
 */
package es.telnedex.glopdroidcheff.clases;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.QueueingConsumer;

import es.telnedex.glopdroidcheff.HorizontalActivity;
import es.telnedex.glopdroidcheff.SplashActivity2;
import es.telnedex.glopdroidcheff.Utils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTActivity extends Activity {

	/**
	 * Pending outgoing messages, shared by publishMessage (which appends on any thread) and the
	 * publish thread (which takes from the front); unbounded, so messages pile up in order while
	 * the broker is unreachable.
	 */
	private static BlockingDeque<String> queue = new LinkedBlockingDeque<>();
	public static Thread publishThread;
	static Thread subscribeThread;
	/**
	 * Set by the constructor and read by the static parsing, preference and database code, so an
	 * instance must be constructed before any of that runs.
	 */
	private static Context ctx;
	/**
	 * Count of consecutive publish failures; each confirmed send resets it to 0, and reaching 5
	 * ends the publish thread.
	 */
	public static volatile int intentos = 0;
	/**
	 * True after a confirmed publish, false after any publish failure.
	 */
	public static volatile boolean haConectado = false;

	static ConnectionFactory factory = new ConnectionFactory();
	/**
	 * Stays "WAITING" until the consumer thread reports "OK" once consuming or "FAIL" after an
	 * error.
	 */
	public static volatile String connectionResult = "WAITING";
	/**
	 * Random menu colour shared by a menu line and its sub-lines in jsonToLineas; overwritten for
	 * each line that carries nested LINEAS.
	 */
	static int colorMenu = 0;

	/**
	 * The Context is stored before setupConnectionFactory runs because that method and the threads
	 * it starts read it.
	 */
	public MQTTActivity(Context ctx) {
		MQTTActivity.ctx = ctx;
		setupConnectionFactory();
	}

	/**
	 * Only enqueues; the send happens later on the publish thread, so returning here doesn't mean
	 * the broker has the message. The deque is unbounded, so putLast doesn't wait for space.
	 */
	public void publishMessage(String message) {
		try {
			Log.d("", "[q] " + message);
			Utils.escribeLineaTxt( " PUBLICACION MENSAJE EN RABBIT " +message);
			queue.putLast(message);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void setupConnectionFactory() {

		// The broker host comes from the "direccion_ip" preference, trimmed, with "ninguna" when
		// unset; port 5672 is fixed in the URI.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		final String IPRabbit = sp.getString("direccion_ip", "ninguna").trim();

		final String uri = "amqp://Glop:PASSWORD_PLACEHOLDER" + "@" + IPRabbit + ":5672";
		try {
			// Automatic recovery is off because both threads reconnect by hand: the publisher
			// opens a new connection per retry and the consumer rebuilds its channel after a 5 s
			// pause.
			factory.setAutomaticRecoveryEnabled(false);
			factory.setUri(uri);
			// Runs only if setUri accepted the URI; on a bad URI the exception is printed and no
			// thread is started.
			publishToAMQP();
		} catch (KeyManagementException | NoSuchAlgorithmException | URISyntaxException e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Starts a new publisher thread on every call, and the consumer thread only while
	 * subscribeThread is still null.
	 */
	public static void publishToAMQP() {
		publishThread = new Thread(new Runnable() {
			@Override
			public void run() {

				// Outer loop, one pass per connection attempt; it stops once five consecutive
				// failures are counted or the thread is interrupted while sleeping.
				while (intentos < 5) {
					Connection connection = null;
					try {
						connection = factory.newConnection();
						Channel ch = connection.createChannel();
						// Publisher confirms make the broker acknowledge each message, so
						// waitForConfirmsOrDie below can tell a delivered message from a lost one.
						ch.confirmSelect();

						while (intentos < 5) {
							// Blocks until a message is queued; messages go out one at a time,
							// each waiting for its own confirmation.
							String message = queue.takeFirst();
							try {
								// Sent to exchange "ServicioGestores" with routing key "Servidor",
								// encoded with the platform default charset.
								ch.basicPublish("ServicioGestores", "Servidor", null, message.getBytes());
								Log.d("", "[s] " + message);
								ch.waitForConfirmsOrDie();
								Utils.escribeLineaTxt("MENSJAE PUBLICADO "+ message);
								// A confirmed send clears the failure count, so the limit counts
								// only consecutive failures.
								intentos = 0;
								HorizontalActivity.countMostrado = 0;
								haConectado = true;

							} catch (Exception e) {
								Utils.escribeLineaTxt("FALLO PUBLICANDO EN RABBIT " + e.getMessage());
								Log.d("", "[f] " + message);
								// The failed message goes back to the front of the deque so it is
								// retried first and order is kept; rethrowing hands control to the
								// outer catch, which drops this connection.
								queue.putFirst(message);
								throw e;
							}
						}
					} catch (Exception e) {
						Utils.escribeLineaTxt("FALLO PUBLICANDO EN RABBIT " + e.getMessage());

						Log.d("", "Connection broken: " + e.getClass().getName());
						if (connection != null) {
							// Abort closes the broken connection without waiting or throwing,
							// before a fresh one is opened on the next pass.
							connection.abort();
						}
						int fallos;
						// The increment runs under the class lock because ++ on a volatile field
						// is not atomic.
						synchronized (MQTTActivity.class) {
							fallos = ++intentos;
						}
						// Worked count: failures 1 to 3 only retry, the fourth reports the error
						// to HorizontalActivity if it is active, and the fifth ends both loops,
						// leaving unsent messages in the deque.
						if (fallos == 4) {
							if (HorizontalActivity.activa) {
								HorizontalActivity.errorConexionEnvioEstado();
							}
						}
						haConectado = false;

						// An interrupt during the 1 s pause ends the thread instead of retrying.
						try {
							Thread.sleep(1000); //sleep and then try again
						} catch (InterruptedException e1) {
							break;
						}
					}
				}
			}
		});
		publishThread.start();

		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String aResponse = msg.getData().getString("msg");

				Date currentDate = new Date();
				SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss");
			}
		};

		// A later publishToAMQP call restarts publishing but leaves the existing consumer in
		// place, even one that has already ended.
		if (subscribeThread == null) {
			subscribe(handler);
		}
	}

	/**
	 * Returns the first non-loopback IPv4 address in interface enumeration order, or null when
	 * there is none or the interfaces can't be listed; the consumer uses it as queue name and
	 * routing key, so this address decides which messages the device gets.
	 */
	public static String getIpAddress() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();

					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Consumer thread: one connection and channel, rebuilt after failures, passing each message to
	 * the handler and, for "cambio_estado" messages, to the database and a local broadcast.
	 */
	private static void subscribe(final Handler handler) {
		subscribeThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Connection connection = factory.newConnection();
					Channel ch = connection.createChannel();
					// Prefetch of one; with auto-ack set below, messages count as acknowledged on
					// delivery, so one lost during processing is not redelivered.
					ch.basicQos(1);

					String ID_Tablet = getIpAddress();

					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
					// With "Switch_Seleccion_Cola_Durable" on, the queue is durable and kept when
					// the consumer goes; off, it is non-durable and auto-deleted once no consumer
					// is left.
					Boolean Switch_Seleccion_Cola_Durable = sp.getBoolean("Switch_Seleccion_Cola_Durable", false);

					// Arguments are name, durable, exclusive, autoDelete and extra args; the queue
					// name is the device's IPv4 address.
					AMQP.Queue.DeclareOk q = ch.queueDeclare(ID_Tablet, Switch_Seleccion_Cola_Durable, false, !Switch_Seleccion_Cola_Durable, null);
					// The routing key equals the address, so only messages addressed to this
					// device reach its queue.
					ch.queueBind(q.getQueue(), "Tablets", ID_Tablet);
					QueueingConsumer consumer = new QueueingConsumer(ch);
					ch.basicConsume(q.getQueue(), true, consumer);
					// Set only after consuming has started, so "OK" means a live consumer.
					connectionResult = "OK";

					while (true) {
						try {
							// Blocks until the next delivery; a closed channel makes this throw,
							// which leads into the retry path below.
							QueueingConsumer.Delivery delivery = consumer.nextDelivery();
							// Decoded with the platform default charset, matching how the
							// publisher encodes.
							String message = new String(delivery.getBody());
							Log.d("PRUEBAS MENSAJES", "[r] " + message);

							// The raw text goes to the handler before parsing, so it sees every
							// message, including ones that are not JSON.
							Message aResponseMsg = handler.obtainMessage();
							Bundle bundle = new Bundle();
							bundle.putString("msg", message);
							aResponseMsg.setData(bundle);
							handler.sendMessage(aResponseMsg);

							JSONObject res;
							// Text that isn't a JSON object becomes an empty object: it is logged
							// and then skipped, because it has no "accion".
							try {
								res = new JSONObject(message);
							} catch (Exception e) {
								e.toString();
								res = new JSONObject();
							}

							Utils.escribeLineaTxt(res.toString());
							if (res.has("accion") && res.get("accion").equals("cambio_estado")) {

                                ArrayList<Linea> lineas = new ArrayList<>();
                                ArrayList<Ticket> tickets=new ArrayList<>();

								// A message with "cabecera" carries whole tickets with their
								// lines; otherwise only lines under "linea" are read. Only one
								// list gets filled, so the broadcast always carries one empty
								// list.
								if (res.has("cabecera")) {
                                    tickets = jsonToTicket(res);
                                } else {
                                    lineas = jsonToLineas(res);
                                }

								// The "ENVIAR" broadcast with ACCION "ADD" hands both lists to
								// local receivers through the application context from
								// SplashActivity2.
								Intent intent = new Intent("ENVIAR");
								intent.putExtra("ACCION", "ADD");
								intent.putExtra("LINEAS", (lineas));
								intent.putExtra("TICKETS", (tickets));
								System.out.println("LINEAS "+lineas.size()+" TICKETS "+tickets.size());
								LocalBroadcastManager.getInstance(SplashActivity2.getContextOfApplication()).sendBroadcast(intent);


							}
						} catch (Exception e) {
							// Any exception while handling a message, including a malformed field,
							// lands here. That message is lost, the loop waits 5 s and then reads
							// again, reconnecting first if the channel has closed. An interrupt
							// ends the thread.
							connectionResult = "FAIL";
							e.printStackTrace();
							Log.d("", "Connection broken: " + e.getClass().getName());
							try {
								Thread.sleep(5000); //sleep and then try again
							} catch (InterruptedException e1) {
								break;
							}
							// The channel is rebuilt only when closed; a parsing error on an open
							// channel just resumes reading after the pause.
							if (!ch.isOpen()) {
								try {
									// The rebuild repeats the setup steps in the same order: new
									// connection, prefetch, declare, bind, consume. If it fails
									// part way, the error is only printed and the loop carries on
									// with whatever channel and consumer were reached.
									connection.abort();
									connection = factory.newConnection();
									ch = connection.createChannel();
									ch.basicQos(1);
									q = ch.queueDeclare(ID_Tablet, Switch_Seleccion_Cola_Durable, false, !Switch_Seleccion_Cola_Durable, null);
									ch.queueBind(q.getQueue(), "Tablets", ID_Tablet);
									consumer = new QueueingConsumer(ch);
									ch.basicConsume(q.getQueue(), true, consumer);
									connectionResult = "OK";
								} catch (IOException | TimeoutException e2) {
									e2.printStackTrace();
								}
							}
						}
					}
				} catch (IOException | TimeoutException e1) {
					// A failure of the first connect or setup ends the thread with "FAIL";
					// subscribeThread stays non-null, so publishToAMQP does not start another
					// consumer.
					connectionResult = "FAIL";
					e1.printStackTrace();
				}
			}
		});
		subscribeThread.start();
	}

	/**
	 * Passes the message to anyadeTicket as text, which parses it again into a fresh JSONObject.
	 */
	private static ArrayList<Ticket>  jsonToTicket(JSONObject res) throws JSONException {
		return anyadeTicket(res.toString());

	}

	/**
	 * Parses every ticket in "cabecera", stores each one with its lines (except a served line of a
	 * charged ticket), and returns the tickets in message order. A
	 * missing key throws JSONException and a non-numeric value throws NumberFormatException.
	 * Either one aborts the rest of the message, but tickets already stored stay in the database.
	 */
	private static ArrayList<Ticket> anyadeTicket(String mensaje) throws JSONException {
        JSONObject res = new JSONObject(mensaje);
		JSONArray tickets = new JSONArray();
        ArrayList<Linea> lineas = new ArrayList<>();
		ArrayList<Ticket> ticketsMostrados=new ArrayList<>();

        // Helpers opened once per message and shared by every ticket and line in it.
        DataBaseHelper dataBaseHelper = new DataBaseHelper(ctx);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);


        // Without "cabecera" the array stays empty and an empty list is returned.
        if (res.has("cabecera")) {
            tickets = res.getJSONArray("cabecera");
        }

        for (int j = 0; j < tickets.length(); j++) {

            Ticket t = new Ticket();
            JSONObject jsonObject = tickets.getJSONObject(j);

            // Numeric fields arrive as strings and are read with getString, then parsed; NOTAS
            // fills name, alias and notes alike.
            t.setId(Integer.parseInt(jsonObject.getString("ID_TICKET")));
            t.setComensales(Integer.parseInt(jsonObject.getString("COMENSALES")));
            t.setRowid(Integer.parseInt(jsonObject.getString("ID")));
            t.setNombre(jsonObject.getString("NOTAS"));
            t.setAlias(jsonObject.getString("NOTAS"));
			t.setNum_ecom(jsonObject.getString("NUM_ECOM"));

            String mesa = jsonObject.getString("ID_MESA");
            // An empty ID_MESA, or one holding just two quote characters, means table 0.
            if (mesa.equals("") || mesa.equals("\"\"") || mesa.length() == 0) {
                t.setMesa(ctx, 0);
            } else {
                t.setMesa(ctx, Integer.parseInt(mesa));
            }

            String idSalon = jsonObject.getString("ID_SALON");
            // An empty ID_SALON means the bar: salon -1 with the name "Barra".
            if (idSalon.equals("") || idSalon.equals("\"\"")) {
                t.setIdSalon(ctx, (-1));
                t.setSalon("Barra");
            } else {
                if (!mesa.equals("") && !mesa.equals("\"\"")) {
                    t.setMesa(ctx, Integer.parseInt(mesa));
                }
                t.setIdSalon(ctx, Integer.parseInt(idSalon));
            }

            String hora_llegada = jsonObject.getString("HORA_LLEGADA");
            // Without an arrival time the ticket timer base falls back to
            // SystemClock.elapsedRealtime(), milliseconds since boot.
            if (hora_llegada == null || hora_llegada.equals("") || hora_llegada.equals("\"\"") || hora_llegada.equals("null")) {
                t.setBase(SystemClock.elapsedRealtime());
            } else {
                t.setBase(Long.parseLong(hora_llegada));
            }

            String idEmpleado = jsonObject.getString("ID_EMPLEADO");
            // With an employee id the waiter's name is looked up and set beside the id; an empty
            // id gives waiter 0.
            if (!idEmpleado.equals("")) {
                String camarero = dataBaseHelper.getCamareroConID(Integer.parseInt(jsonObject.getString("ID_EMPLEADO")));
                t.setIdCamarero(ctx, Integer.parseInt(jsonObject.getString("ID_EMPLEADO")));
                t.setCamarero(camarero);
            } else {
                t.setIdCamarero(ctx, 0);
            }

            String numeroDocu = jsonObject.getString("NUM_DOCUMENTO");
            // NUM_DOCUMENTO decides the charged flag: empty or -1 means not charged, any other
            // number, for example 1234, means charged; a non-numeric value throws.
            if (numeroDocu.equals("")) {
                t.setCobrado(false);
            } else if (Integer.parseInt(numeroDocu) != -1) {
                t.setCobrado(true);
            } else {
                t.setCobrado(false);
            }

            // An empty COD_DIRECCION means no delivery address, stored as 0.
            if (jsonObject.getString("COD_DIRECCION").equals("")) {
                t.setCodDireccion(0);
            } else {
                t.setCodDireccion(Integer.parseInt(jsonObject.getString("COD_DIRECCION")));
            }

            t.setFechaPreparacion(jsonObject.getString("FECHA_PREPARACION"));
            t.setInstalacion(jsonObject.getString("INSTALACION"));
            t.setNotas(jsonObject.getString("NOTAS"));

            // An empty WEB leaves the web number unset.
            if (!jsonObject.getString("WEB").equals("")) {
                t.setNumWeb(Integer.parseInt(jsonObject.getString("WEB")));
            }

            // RECOGER "0" means delivery only when there is an address; "1" means pickup, which
            // also counts as delivery and moves the ticket to the pickup salon; any other value
            // means delivery exactly when the address code is positive. Example: RECOGER "" with
            // COD_DIRECCION "12" gives delivery true, recoger false.
            if (jsonObject.getString("RECOGER").equals("0")) {
                t.setRecoger(false);

                if (t.getCodDireccion() == 0) {
                    t.setDelivery(false);
                } else {
                    t.setDelivery(true);
                }

            } else if (jsonObject.getString("RECOGER").equals("1")) {
                t.setRecoger(true);
                t.setDelivery(true);
                t.setIdSalon(dataBaseHelper.getIdSalonRecoger());
            } else {
                if (t.getCodDireccion() > 0) {
                    t.setDelivery(true);
                    t.setRecoger(false);
                } else {
                    t.setRecoger(false);
                    t.setDelivery(false);
                }

            }

            // Only a delivering ticket from an ECOM installation is flagged as web.
            if (t.getInstalacion().equalsIgnoreCase("ECOM")) {
                if (t.isDelivery()) {
                    t.setWeb(true);
                }
            }

            // A delivery ticket without a delivery zone goes to the first salon that has a ZONA,
            // or salon 0 when none does; a pickup ticket that already has a positive salon keeps
            // it. A ticket with a zone takes the salon mapped to that zone.
            if (jsonObject.getString("ZONA_REPARTO").equals("") && t.isDelivery()) {
                if (!t.isRecoger() || t.getIdSalon() <= 0) {
                    int idSalonDia = 0;
                    BaseDatos baseDatos = BaseDatos.getInstance(ctx);
                    SQLiteDatabase db = baseDatos.getReadableDatabase();
                    Cursor c = db.rawQuery("SELECT TB_SALONES.ID FROM TB_SALONES WHERE TB_SALONES.ZONA is not null", null);
                    if (c.moveToFirst()) {
                        idSalonDia = Integer.parseInt(c.getString(0));
                    }
                    c.close();
                    t.setIdSalon(idSalonDia);
                }
            } else if (!jsonObject.getString("ZONA_REPARTO").equals("")) {
                t.setIdSalon(ctx, (DataBaseHelper.getIdSalonPorIdZona(jsonObject.getString("ZONA_REPARTO"))));
            }

            if (t.isDelivery()) {
                // The existence check runs before addToDb below, so only a delivery ticket not yet
                // stored gets a table from crearMesaFicticia in its salon; a repeated message
                // keeps the table it already has.
                if (!DataBaseHelper.existeTicketBoolean(t.getId())) {
                    int idMesa = dataBaseHelper.crearMesaFicticia(t.getIdSalon());
                    t.setMesa(ctx, idMesa);
                }
            }

			// The ticket is listed and stored before its lines are read, so a bad line field
			// leaves the stored ticket with only the lines handled so far.
			ticketsMostrados.add(t);

            t.addToDb(ctx);

            if (jsonObject.has("LINEAS")) {
                JSONArray lineasTicket = jsonObject.getJSONArray("LINEAS");
                for (int i = 0; i < lineasTicket.length(); i++) {
                    jsonObject = lineasTicket.getJSONObject(i);
                    // An ID_LIN_TICKET of -2 is special-cased: the ticket-line id comes from
                    // getId() of the new Linea instead of the raw field.
                    Linea l = new Linea(Integer.parseInt(jsonObject.getString("ID_LIN_TICKET")));
                    l.setId_ticket(Integer.parseInt(jsonObject.getString("ID_TICKET")));
                    if (Integer.parseInt(jsonObject.getString("ID_LIN_TICKET")) == -2) {
                        l.setName(jsonObject.getString("DESCRIPCION_COCINA"));
                        l.setId_lin_ticket(l.getId());
                    } else {
                        l.setName(jsonObject.getString("DESCRIPCION_COCINA"));
                        l.setId_lin_ticket(Integer.parseInt(jsonObject.getString("ID_LIN_TICKET")));
                    }
                    l.setIdArticulo(Integer.parseInt(jsonObject.getString("ID_ARTICULO")));
                    l.setZonasImpresion((BaseDatos.getInstance(ctx).getIdZonaArticulo(l.getIdArticulo())));

                    // A UNIDADES of "0" falls back to RECIBIDO as the quantity source.
                    String unidades = jsonObject.getString("UNIDADES");
                    if (unidades == null || unidades.equals("0")) {
                        unidades = jsonObject.getString("RECIBIDO");
                    }
					String estado = jsonObject.getString("ESTADO");
					String base = jsonObject.getString("BASE");
					String horaLlegada = jsonObject.getString("HORA_LLEGADA");
					String tiempoPreparacion = jsonObject.getString("TIEMPO_PREPARACION");
					String tiempoPreparcionDIferencia = jsonObject.getString("TIEMPO_PREPARACION_DIFERENCIA");
					String tiempoServir = jsonObject.getString("TIEMPO_SERVIR");
					String tiempoServirDD = jsonObject.getString("TIEMPO_SERVIR_DIFERENCIA");
					String tiempoServido = jsonObject.getString("TIEMPO_SERVIDO");
					String tiempoServidoDD = jsonObject.getString("TIEMPO_SERVIDO_DIFERENCIA");
					String tiempoReclamado = jsonObject.getString("TIEMPO_RECLAMADO");

					// The "estado_directo" preference holds one leading character and then a
					// number; substring(1) keeps the number, so "a2" gives 2, and an unset
					// preference gives "a0", so 0.
					int estadoDirecto = Integer.parseInt(sp.getString("estado_directo", "a0").substring(1));

					// A missing state, "null" or "-5" takes that preference value as the line
					// state.
					if (estado == null || estado.equals("") || estado.equals("null") || estado.equals("-5")) {
						l.setEstado( estadoDirecto);
					} else {
						l.setEstado(Integer.parseInt(estado));
					}

					if (base == null || base.equals("") || base.equals("null")) {
						l.setBase(SystemClock.elapsedRealtime());
					} else {
						l.setBase(Long.parseLong(base));
					}
					if (horaLlegada != null && !horaLlegada.equals("") && !horaLlegada.equals("null")) {
						l.setHoraLlegadaDate(new Date(Long.parseLong(horaLlegada)));
					}

					// Without a preparation time, state 2 falls through to case 1, so both serve
					// and preparation starts are set from elapsedRealtime; the preparation start
					// is then replaced by the arrival date and its duration set to 0.
					if (tiempoPreparacion == null || tiempoPreparacion.equalsIgnoreCase("") || tiempoPreparacion.equalsIgnoreCase("null")) {
						switch (l.getEstado()) {
							case 2:
								l.setTiempoHoraLlegadaServir(new Date(SystemClock.elapsedRealtime()));
							case 1:
								l.setTiempoHoraLlegadaPreparacion(new Date(SystemClock.elapsedRealtime()));
						}
						l.setTiempoHoraLlegadaPreparacion(l.getHoraLlegadaDate());
						l.setTiempoPreparacion(0L);
					} else {
						// A given preparation time is used only when estado_directo is 0 or 2;
						// with 2 the serve start and duration copy the preparation values. Other
						// settings leave both unset here.
						if (estadoDirecto==0){
							l.setTiempoHoraLlegadaPreparacion(new Date(Long.parseLong(tiempoPreparacion)));
							l.setTiempoPreparacion(Long.parseLong(tiempoPreparcionDIferencia));

						}
						else if (estadoDirecto==2){
							l.setTiempoHoraLlegadaPreparacion(new Date(Long.parseLong(tiempoPreparacion)));
							l.setTiempoPreparacion(Long.parseLong(tiempoPreparcionDIferencia));
							l.setTiempoHoraLlegadaServir(new Date(Long.parseLong(tiempoPreparacion)));
							l.setTiempoServir	(Long.parseLong(tiempoPreparcionDIferencia));
						}
					}

					// Serve, served and reclaimed times, when present, replace whatever was set
					// above; each start time pairs with its _DIFERENCIA duration.
					if (tiempoServir != null && !tiempoServir.equalsIgnoreCase("")&& !tiempoServir.equalsIgnoreCase("null")) {
						l.setTiempoHoraLlegadaServir(new Date(Long.parseLong(tiempoServir)));
						l.setTiempoServir(Long.parseLong(tiempoServirDD));
					}

					if (tiempoServido != null && !tiempoServido.equalsIgnoreCase("")&& !tiempoServido.equals("null")) {
						l.setTiempoHoraLlegadaServido(new Date(Long.parseLong(tiempoServido)));
						l.setTiempoServido(Long.parseLong(tiempoServidoDD));
					}

					if (tiempoReclamado != null && !tiempoReclamado.equals("")&& !tiempoReclamado.equals("null")) {
						l.setHoraReclamado(tiempoReclamado);
					}


                    // Empty, two quotes or "0" give quantity 1.0; a comma decimal is accepted, so
                    // "1,5" becomes 1.5, and a parsed zero such as "0,0" also becomes 1.0.
                    if (unidades.equals("") || unidades.equals("\"\"") || unidades.equals("0")) {
                        l.setCantidad(1.0);
                    } else {
                        l.setCantidad(Double.parseDouble(unidades.replace(',', '.')));
                        if (l.getCantidad() == 0) {
                            l.setCantidad(1.0);
                        }

                    }

                    // The employee is attached only when the waiter lookup finds a name for that
                    // id.
                    if (!jsonObject.getString("ID_EMPLEADO").equals("")) {
                        String camareroLinea = dataBaseHelper.getCamareroConID(Integer.parseInt(jsonObject.getString("ID_EMPLEADO")));
                        if (camareroLinea != null) {
                            l.setIdEmpleado(ctx, Integer.parseInt(jsonObject.getString("ID_EMPLEADO")));
                        }


                    }

                    if (!jsonObject.getString("ID_GRUPO_COCINA").equals("") && !jsonObject.getString("ID_GRUPO_COCINA").equals("\"\"")) {
                        l.setIdGrupoCocina(ctx, (Integer.parseInt(jsonObject.getString("ID_GRUPO_COCINA"))));
                    }

                    ArrayList<Detalle_linea> detalles = new ArrayList<>();

                    Detalle_linea detalle_linea = new Detalle_linea(Integer.parseInt(jsonObject.getString("ID_LIN_TICKET")),
                            null, "- " + "CON MUUUCHA MAYONESA", null);
                    detalles.add(detalle_linea);
                    l.setItems(detalles);


					//SEGUN SEA COBRADO O NO
					if (!t.isCobrado() || (l.getEstado() != Linea.ESTADO_SERVIDO)) {
						// Reached when the ticket is not charged or the line is not served; the
						// skipped line is neither listed nor stored.
						lineas.add(l);
						l.addToDb2(ctx);
					}


                    // A reclaimed line plays Sonidos.RECLAMO when "aviso_sonoro" is on; any other
                    // line plays the alarm when "aviso_estados" is on and HorizontalActivity is
                    // not updating.
                    if (sp.getBoolean("aviso_sonoro", false) && l.getEstado() == Linea.ESTADO_RECLAMADO) {
                        Sonidos.play(Sonidos.RECLAMO);
                    }

                    if (sp.getBoolean("aviso_estados", false) && l.getEstado() != Linea.ESTADO_RECLAMADO && !HorizontalActivity.actualizando) {
                        Sonidos.play(Sonidos.ALARMA);
                    }

                }

            }
        }


		return ticketsMostrados;

    }






	/**
	 * Builds one Linea from a line object and stores its comment and extra details; with desdeMenu
	 * true, nested entries marked ES_EXTRA are attached too. Unlike anyadeTicket, timers are set
	 * to the arrival date or zero rather than taken from the message, and the previous state is
	 * set to 0.
	 */
	private static Linea leerLinea(JSONObject json, boolean desdeMenu) throws JSONException {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		int idLinea;

		// ID_LIN_TICKET -2 is handled the same way as in anyadeTicket.
		idLinea = Integer.parseInt(json.getString("ID_LIN_TICKET"));

		Linea linea = new Linea(idLinea);
		linea.setId_ticket(Integer.parseInt(json.getString("ID_TICKET")));
		if (Integer.parseInt(json.getString("ID_LIN_TICKET")) == -2) {
			linea.setName(json.getString("DESCRIPCION_COCINA"));
			linea.setId_lin_ticket(linea.getId());
		} else {
			linea.setName(json.getString("DESCRIPCION_COCINA"));
			linea.setId_lin_ticket(Integer.parseInt(json.getString("ID_LIN_TICKET")));
		}
		linea.setIdArticulo(Integer.parseInt(json.getString("ID_ARTICULO")));
		linea.setZonasImpresion((BaseDatos.getInstance(ctx).getIdZonaArticulo(linea.getIdArticulo())));


		linea.setId_ticket(Integer.parseInt(json.getString("ID_TICKET")));

		String unidades = json.getString("UNIDADES");
		if (unidades == null || unidades.equals("0")) {
			unidades = json.getString("RECIBIDO");
		}

		String estado = json.getString("ESTADO");
		String base = json.getString("BASE");
		String horaLlegada = json.getString("HORA_LLEGADA");
		String tiempoPreparacion = json.getString("TIEMPO_PREPARACION");
		String tiempoPreparcionDIferencia = json.getString("TIEMPO_PREPARACION_DIFERENCIA");
		String tiempoServir = json.getString("TIEMPO_SERVIR");
		String tiempoServirDD = json.getString("TIEMPO_SERVIR_DIFERENCIA");
		String tiempoServido = json.getString("TIEMPO_SERVIDO");
		String tiempoServidoDD = json.getString("TIEMPO_SERVIDO_DIFERENCIA");
		String tiempoReclamado = json.getString("TIEMPO_RECLAMADO");

		base = json.getString("BASE");
		// Same "estado_directo" parsing as in anyadeTicket: "a2" gives 2.
		int estadoDirecto = Integer.parseInt(sp.getString("estado_directo", "a0").substring(1));

		if (estado == null || estado.equals("") || estado.equals("null") || estado.equals("-5")) {
			linea.setEstado( estadoDirecto);
		} else {
			linea.setEstado(Integer.parseInt(estado));
		}

		linea.setEstadoAnterior(Integer.parseInt("0"));




		if (base == null || base.equals("") || base.equals("null")) {
			linea.setBase(SystemClock.elapsedRealtime());
		} else {
			linea.setBase(Long.parseLong(base));
		}
		if (horaLlegada != null && !horaLlegada.equals("") && !horaLlegada.equals("null")) {
			linea.setHoraLlegadaDate(new Date(Long.parseLong(horaLlegada)));
		}

		// The switch has no breaks: state 0 runs all three cases and 2 runs the last two; whatever
		// it sets, the lines after it replace the preparation start with the arrival date and zero
		// the other starts and durations.
		switch (linea.getEstado()){
				case 0:
					linea.setTiempoHoraLlegadaPreparacion(new Date(Long.parseLong("0")));
					linea.setTiempoPreparacion(Long.parseLong("0"));

				case 2:
					linea.setTiempoHoraLlegadaServir(new Date(SystemClock.elapsedRealtime()));

				case 1:
					linea.setTiempoHoraLlegadaPreparacion(new Date(SystemClock.elapsedRealtime()));
			}
		linea.setTiempoHoraLlegadaPreparacion(linea.getHoraLlegadaDate());
		linea.setTiempoPreparacion(0L);
		linea.setTiempoHoraLlegadaServir(new Date(Long.parseLong("0")));
		linea.setTiempoServir(Long.parseLong("0"));

		linea.setTiempoHoraLlegadaServido(new Date(Long.parseLong("0")));
		linea.setTiempoServido(Long.parseLong( "0"));
		linea.setHoraReclamado("0");

		// Same quantity rules as in anyadeTicket: "2,5" gives 2.5, empty or zero gives 1.0.
		if (unidades.equals("") || unidades.equals("\"\"") || unidades.equals("0")) {
			linea.setCantidad(1.0);
		} else {
			linea.setCantidad(Double.parseDouble(unidades.replace(',', '.')));
			if (linea.getCantidad() == 0) {
				linea.setCantidad(1.0);
			}

		}

		DataBaseHelper dataBaseHelper = new DataBaseHelper(ctx);
		if (!json.getString("ID_EMPLEADO").equals("")) {
			String camareroLinea = dataBaseHelper.getCamareroConID(Integer.parseInt(json.getString("ID_EMPLEADO")));
			if (camareroLinea != null)
				linea.setIdEmpleado(ctx, Integer.parseInt(json.getString("ID_EMPLEADO")));
		}


		if (!json.getString("ID_GRUPO_COCINA").equals("") && !json.getString("ID_GRUPO_COCINA").equals("\"\"")) {
			linea.setIdGrupoCocina(ctx, (Integer.parseInt(json.getString("ID_GRUPO_COCINA"))));
		}


		// COMENT_UNO to COMENT_CINCO each become a "- " detail when non-empty, stored at once. A
		// missing key or bad number ends the block silently: details already stored stay, setItems
		// is skipped and the items stay as the constructor left them, which jsonToLineas checks
		// for.
		try {

			ArrayList<Detalle_linea> detalles = new ArrayList<>();

			String comentUno = json.getString("COMENT_UNO");
			String comentDos = json.getString("COMENT_DOS");
			String comentTres = json.getString("COMENT_TRES");
			String comentCuatro = json.getString("COMENT_CUATRO");
			String comentCinco = json.getString("COMENT_CINCO");

			if (!comentUno.equals("")) {
				Detalle_linea detalle_linea = new Detalle_linea(Integer.parseInt(json.getString("ID_LIN_TICKET")),
						null, "- " + comentUno, null);
				detalles.add(detalle_linea);
				detalle_linea.addToDb(ctx);
			}

			if (!comentDos.equals("")) {
				Detalle_linea detalle_linea = new Detalle_linea(Integer.parseInt(json.getString("ID_LIN_TICKET")),
						null, "- " + comentDos, null);
				detalles.add(detalle_linea);
				detalle_linea.addToDb(ctx);
			}

			if (!comentTres.equals("")) {
				Detalle_linea detalle_linea = new Detalle_linea(Integer.parseInt(json.getString("ID_LIN_TICKET")),
						null, "- " + comentTres, null);
				detalles.add(detalle_linea);
				detalle_linea.addToDb(ctx);
			}

			if (!comentCuatro.equals("")) {
				Detalle_linea detalle_linea = new Detalle_linea(Integer.parseInt(json.getString("ID_LIN_TICKET")),
						null, "- " + comentCuatro, null);
				detalles.add(detalle_linea);
				detalle_linea.addToDb(ctx);
			}

			if (!comentCinco.equals("")) {
				Detalle_linea detalle_linea = new Detalle_linea(Integer.parseInt(json.getString("ID_LIN_TICKET")),
						null, "- " + comentCinco, null);
				detalles.add(detalle_linea);
				detalle_linea.addToDb(ctx);
			}

			// ES_MENU "1" marks a menu head; jsonToLineas uses this for colour and visibility.
			if (json.getString("ES_MENU").equals("1")) {
				linea.setMenu(true);
			}

			if (json.has("LINEAS")) {
				JSONArray extras = json.getJSONArray("LINEAS");
				Random r = new Random();

				for (int k = 0; k < extras.length(); k++) {
					JSONObject jsonObjectExtras = extras.getJSONObject(k);
					// Extras become "* " details with their UNIDADES only when reading a menu
					// sub-line; for a top-level line jsonToLineas adds the extras itself.
					if (jsonObjectExtras.getString("ES_EXTRA").equals("1") && desdeMenu == true) {
						Detalle_linea detalle_linea = new Detalle_linea(Integer.parseInt(json.getString("ID_LIN_TICKET")),
								jsonObjectExtras.getString("UNIDADES"), "* " + jsonObjectExtras.getString("DESCRIPCION_COCINA"), null);
						detalles.add(detalle_linea);
						detalle_linea.addToDb(ctx);

					}
				}
			}
			linea.setItems(detalles);
		} catch (Exception e) {

		}


		// Only the reclaim sound plays here; the state alarm does not.
		if (sp.getBoolean("aviso_sonoro", false) && linea.getEstado() == Linea.ESTADO_RECLAMADO) {
			Sonidos.play(Sonidos.RECLAMO);
		}

		return linea;
	}

	/**
	 * Reads each object under "linea" as a line, turns its nested ES_EXTRA entries into details
	 * and its other nested entries into separate lines, stores them, and returns them with
	 * sub-lines ahead of their parent.
	 */
	private static ArrayList<Linea> jsonToLineas(JSONObject res) throws JSONException {
		ArrayList<Linea> ArrayLineas = new ArrayList<>();
		DataBaseHelper dataBaseHelper = new DataBaseHelper(ctx);


		if (res.has("linea")) {
			JSONArray lineasTicket = res.getJSONArray("linea");
			for (int i = 0; i < lineasTicket.length(); i++) {

				JSONObject jsonObject = lineasTicket.getJSONObject(i);

				ArrayList<Detalle_linea> detalles = new ArrayList<>();


				Linea linea = leerLinea(jsonObject, false);



				if (jsonObject.has("LINEAS")) {
					JSONArray extras = jsonObject.getJSONArray("LINEAS");
					Random r = new Random();
					// A new random opaque colour for each line with nested entries, given to the
					// parent and every sub-line when the parent is a menu.
					colorMenu = Color.argb(255, r.nextInt(256), r.nextInt(255), r.nextInt(255));
					for (int k = 0; k < extras.length(); k++) {
						JSONObject jsonObjectExtras = extras.getJSONObject(k);
						if (jsonObjectExtras.getString("ES_EXTRA").equals("1")){

							Detalle_linea detalle_linea = new Detalle_linea(Integer.parseInt(jsonObject.getString("ID_LIN_TICKET")),
									jsonObjectExtras.getString("UNIDADES"), "* " + jsonObjectExtras.getString("DESCRIPCION_COCINA"), null);
							detalles.add(detalle_linea);
							detalle_linea.addToDb(ctx);
						}else{
							// Non-extra nested entries are full lines read with desdeMenu true, so
							// their own extras become details; they are listed and stored even
							// when the parent is hidden.
							Linea linea1=leerLinea(jsonObjectExtras, true);


							if (linea.isMenu()){
								linea.setMenu(true);
								linea1.setColorMenu(colorMenu);
								linea.setColorMenu(colorMenu);
							}

							ArrayLineas.add(linea1);
							linea1.addToDb2(ctx);
						}


					}
				}
				// leerLinea may leave items unset when its comment block fails, so the list is
				// created here before appending the extras.
				if (linea.getItems()==null){
					linea.setItems(new ArrayList<Detalle_linea>());
				}
				linea.getItemsSinNull().addAll(detalles);

				// A menu head is listed and stored only with "mostrar_cabecera_menu" on; plain
				// lines always are. Example: a menu with two dishes and the preference off returns
				// only the two dishes, though extras attached to the head are still stored as
				// details.
				if (SplashActivity2.sp.getBoolean("mostrar_cabecera_menu", false)){
					ArrayLineas.add(linea);
					linea.addToDb2(ctx);
				}else{
					if (!linea.isMenu()){
						ArrayLineas.add(linea);
						linea.addToDb2(ctx);
					}
				}

			}
		}

		return ArrayLineas;
	}


}
