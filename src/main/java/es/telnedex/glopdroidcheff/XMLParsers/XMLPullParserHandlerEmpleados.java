package es.telnedex.glopdroidcheff.XMLParsers;

import android.content.Context;
import android.util.Log;

import es.telnedex.glopdroidcheff.clases.Empleado;

import org.xmlpull.v1.XmlPullParser;

/**
 * Pull parser for the employees reply of the POS (<B4>, one line, answer to order 4).
 * Each E row is written to TB_EMPLEADOS as it is read.
 */
public class XMLPullParserHandlerEmpleados extends XMLPullParserHandlerFilas {

    private static final String EMPLEADO = "E";
    private static final String ID_EMPLEADO = "IE";
    private static final String DESCRIPCION = "D";

    public XMLPullParserHandlerEmpleados(Context context) {
        super(context, "LECTOR_EMPLEADOS", EMPLEADO, "empleados");
    }

    @Override
    protected void leerFila(XmlPullParser xpp) {
        Empleado empleado = new Empleado();
        empleado.setID(Integer.parseInt(xpp.getAttributeValue(null, ID_EMPLEADO)));
        empleado.setNombre(xpp.getAttributeValue(null, DESCRIPCION));
        empleado.addToDb(context);
        Log.d(TAG, "parse: Empleado " + empleado.getID() + " " + empleado.getNombre());
    }
}
