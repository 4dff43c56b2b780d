package es.telnedex.glopdroidcheff.XMLParsers;

import android.content.Context;
import android.util.Log;

import es.telnedex.glopdroidcheff.clases.Salon;

import org.xmlpull.v1.XmlPullParser;

/**
 * Pull parser for the salons reply of the POS (<B8>, one line, answer to order 8).
 * Each S row is written to TB_SALONES as it is read.
 */
public class XMLPullParserHandlerSalones extends XMLPullParserHandlerFilas {

    private static final String SALON = "S";
    private static final String ID_SALON = "SS";
    private static final String DESCRIPCION = "D";

    public XMLPullParserHandlerSalones(Context context) {
        super(context, "LECTOR_SALONES", SALON, "salones");
    }

    @Override
    protected void leerFila(XmlPullParser xpp) {
        Salon salon = new Salon(context, Integer.parseInt(xpp.getAttributeValue(null, ID_SALON)),
                xpp.getAttributeValue(null, DESCRIPCION));
        Log.d(TAG, "parse: Salon " + salon.getID() + " " + salon.getDescripcion());
    }
}
