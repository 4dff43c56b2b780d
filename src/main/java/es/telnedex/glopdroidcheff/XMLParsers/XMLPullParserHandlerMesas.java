package es.telnedex.glopdroidcheff.XMLParsers;

import android.content.Context;
import android.util.Log;

import es.telnedex.glopdroidcheff.clases.Mesa;

import org.xmlpull.v1.XmlPullParser;

/**
 * Pull parser for the tables reply of the POS (<B14>, one line, answer to order 23).
 * Each M row is written to TB_MESAS as it is read.
 */
public class XMLPullParserHandlerMesas extends XMLPullParserHandlerFilas {

    private static final String MESA = "M";
    private static final String ID_MESA = "IM";
    private static final String ID_SALON = "SS";
    private static final String NUMERO = "N";

    public XMLPullParserHandlerMesas(Context context) {
        super(context, "LECTOR_MESAS", MESA, "mesas");
    }

    @Override
    protected void leerFila(XmlPullParser xpp) {
        Mesa mesa = new Mesa(context, Integer.parseInt(xpp.getAttributeValue(null, ID_MESA)),
                xpp.getAttributeValue(null, NUMERO),
                Integer.parseInt(xpp.getAttributeValue(null, ID_SALON)));
        Log.d(TAG, "parse: Mesa " + mesa.getID() + " salon " + mesa.getSalon_ID());
    }
}
