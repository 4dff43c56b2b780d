/*
 * Plain holder for one TB_COM_ART_EXTRA row as read back by Detalle_linea.addToDb: the text, the
 * owning ticket line id, units and a comment flag.
 */
package es.telnedex.glopdroidcheff.clases;

public class Comentario
{
    private String descripcion;
    private int idLinTicket;
    /**
     * 1 when the ES_COMENTARIO column holds the text "true", otherwise 0.
     */
    private int esComentario;
    private int cantidad;

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public int getIdLinTicket() {
        return idLinTicket;
    }

    public void setIdLinTicket(int idLinTicket) {
        this.idLinTicket = idLinTicket;
    }

    public int getEsComentario() {
        return esComentario;
    }

    public void setEsComentario(int esComentario) {
        this.esComentario = esComentario;
    }

    public int getCantidad() {
        return cantidad;
    }

    public void setCantidad(int cantidad) {
        this.cantidad = cantidad;
    }
}
