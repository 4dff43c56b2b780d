package es.telnedex.glopdroidcheff.XMLParsers;

import android.content.Context;
import android.util.Log;

import es.telnedex.glopdroidcheff.clases.Empleado;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Pull parser for the employees reply of the POS (<B4>, one line, answer to order 4).
 * Each E row is written to TB_EMPLEADOS as it is read.
 */
public class XMLPullParserHandlerEmpleados {

    private static final String TAG = "LECTOR_EMPLEADOS";
    private static final String EMPLEADO = "E";
    private static final String ID_EMPLEADO = "IE";
    private static final String DESCRIPCION = "D";

    private Context context;

    public XMLPullParserHandlerEmpleados(Context context) {
        this.context = context;
    }

    /**
     * XML and I/O errors are only logged. A missing or non-numeric id is not caught here and
     * leaves the method.
     */
    public void parse(InputStream is) {
        Log.i(TAG, "parse: Parseando empleados.");
        try {
            XmlPullParser xpp;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            xpp = factory.newPullParser();
            xpp.setInput(is, null);

            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (name.equalsIgnoreCase(EMPLEADO)) {
                            Empleado empleado = new Empleado();
                            empleado.setID(Integer.parseInt(xpp.getAttributeValue(null, ID_EMPLEADO)));
                            empleado.setNombre(xpp.getAttributeValue(null, DESCRIPCION));
                            empleado.addToDb(context);
                            Log.d(TAG, "parse: Empleado " + empleado.getID() + " " + empleado.getNombre());
                        }
                        break;
                    default:
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
    }
}
