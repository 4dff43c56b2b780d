/*
 * Holds a single ticket detail name, set once and only read afterwards.
 */
package es.telnedex.glopdroidcheff.clases;

public class Detalle_ticket {


    private String Name;

    public Detalle_ticket(String Name)
    {
        this.Name = Name;
    }


    public String getName() {
        return Name;
    }


}
