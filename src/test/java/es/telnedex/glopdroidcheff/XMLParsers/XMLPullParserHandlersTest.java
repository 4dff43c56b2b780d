/*
 * The first test feeds one XML reply to each of the six parsers and compares the resulting rows
 * with strings built by filas. The second creates the splash and loads a group, a salon and an
 * article. It then passes a ticket to Controlador.LeerTicket and checks that the ticket and its
 * line are joined in the tables. Both tests read through the BaseDatos singleton of the
 * application context.
 */
package es.telnedex.glopdroidcheff.XMLParsers;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import es.telnedex.glopdroidcheff.Controlador;
import es.telnedex.glopdroidcheff.SplashActivity2;
import es.telnedex.glopdroidcheff.clases.BaseDatos;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The six master-data replies, in the decided format and in the order the start-up loads them,
 * end up as rows of their tables (the delivery zone as a salon under the next free id).
 */
@RunWith(RobolectricTestRunner.class)
public class XMLPullParserHandlersTest {

    /**
     * Uses the platform's default charset; the replies here are plain ASCII.
     */
    private static ByteArrayInputStream xml(String texto) {
        return new ByteArrayInputStream(texto.getBytes());
    }

    /**
     * Joins a row's columns with "|" and ends each row with ";", so rows (5, ANA) and (6, LUIS)
     * give "5|ANA;6|LUIS;". SQL NULL reads as null and prints as "null", and a query with no rows
     * gives "".
     */
    private static String filas(SQLiteDatabase db, String consulta) {
        StringBuilder sb = new StringBuilder();
        Cursor c = db.rawQuery(consulta, null);
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) sb.append(i == 0 ? "" : "|").append(c.getString(i));
            sb.append(";");
        }
        c.close();
        return sb.toString();
    }

    @Test
    public void lasSeisRespuestasQuedanEnSusTablas() {
        Context context = RuntimeEnvironment.getApplication();
        new XMLPullParserHandlerEmpleados(context).parse(xml("<B4><E IE=\"5\" D=\"ANA\"/><E IE=\"6\" D=\"LUIS\"/></B4>"));
        new XMLPullParserHandlerGruposCocina(context).parse(xml("<B11><G IG=\"3\" D=\"PRIMEROS\" O=\"2\"/></B11>"));
        // Salons are loaded before zones: with salons 1 and 4 stored, zones 2 and 7 become salons
        // 5 and 6.
        new XMLPullParserHandlerSalones(context).parse(xml("<B8><S SS=\"1\" D=\"SALON\"/><S SS=\"4\" D=\"TERRAZA\"/></B8>"));
        new XMLPullParserHandlerZonasReparto(context).parse(xml("<B15><Z SZ=\"2\" D=\"REPARTO CENTRO\" RE=\"0\"/><Z SZ=\"7\" D=\"RECOGIDA\" RE=\"1\"/></B15>"));
        new XMLPullParserHandlerMesas(context).parse(xml("<B14><M IM=\"12\" SS=\"4\" N=\"12\"/></B14>"));
        new XMLPullParserHandlerArticulosTPV(context).parse(xml("<B2><A IA=\"100\" D=\"CAFE SOLO\" IG=\"3\"/></B2>"));

        SQLiteDatabase db = BaseDatos.getInstance(context).getReadableDatabase();
        assertEquals("5|ANA;6|LUIS;", filas(db, "SELECT ID, NOMBRE FROM TB_EMPLEADOS ORDER BY ID"));
        assertEquals("3|PRIMEROS|2;", filas(db, "SELECT ID, DESCRIPCION, ORDEN FROM TB_GRUPOS_COCINA"));
        // Plain salons have null ZONA and RECOGER, while zone rows keep SZ in ZONA and turn RE 0
        // and 1 into false and true.
        assertEquals("1|SALON|null|null;4|TERRAZA|null|null;5|REPARTO CENTRO|2|false;6|RECOGIDA|7|true;",
                filas(db, "SELECT ID, NOMBRE, ZONA, RECOGER FROM TB_SALONES ORDER BY ID"));
        assertEquals("12|4|12;", filas(db, "SELECT ID, ID_SALON, NUMERO FROM TB_MESAS"));
        assertEquals("100|CAFE SOLO|3;", filas(db, "SELECT ID, DESCRIPCION, ID_GRUPO_COCINA FROM TB_ARTICULOS"));
    }

    // A ticket in a salon with no table (IM empty) is stored with its line, as one without salon is.
    @Test
    public void unTicketDeSalonSinMesaSeGuarda() {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(SplashActivity2.class).create();
        new XMLPullParserHandlerGruposCocina(context).parse(xml("<B11><G IG=\"3\" D=\"PRIMEROS\" O=\"2\"/></B11>"));
        new XMLPullParserHandlerSalones(context).parse(xml("<B8><S SS=\"4\" D=\"TERRAZA\"/></B8>"));
        new XMLPullParserHandlerArticulosTPV(context).parse(xml("<B2><A IA=\"100\" D=\"CAFE SOLO\" IG=\"3\"/></B2>"));
        // One timestamp serves as both the ticket's HORA_LLEGADA and the line's TIEMPO_LLEGADA.
        long ahora = System.currentTimeMillis();
        // IM is empty while SS names salon 4, loaded above.
        Controlador.LeerTicket("<TIS><C><T IT=\"9\" CO=\"2\" IM=\"\" SS=\"4\" ND=\"-1\" CD=\"\" FR=\"\" II=\"\" NT=\"\" RE=\"0\" SZ=\"\""
                + " AL=\"\" CC=\"\" HORA_LLEGADA=\"" + ahora + "\"/></C><AI><TL IL=\"91\" IA=\"100\" IE=\"\" IG=\"3\" U=\"1\" DC=\"CAFE SOLO\" E=\"0\""
                + " TIEMPO_LLEGADA=\"" + ahora + "\"/></AI></TIS>", false);

        SQLiteDatabase db = BaseDatos.getInstance(context).getReadableDatabase();
        assertEquals("9|91;", filas(db, "SELECT T.ID, L.ID FROM TB_TICKETS T JOIN TB_TICKETS_LIN L ON L.ID_TICKET = T.ID WHERE T.ID = 9"));
    }
}
