/*
 * Holds one row of the Ruta table.
 */
package com.pe.fakegpsrun.entitie;

// Un punto de una ruta grabada
public class Ruta {
    public int idRuta;
    public String nombre;
    public String descripcion;
    public double latitud;
    public double longitud;
}
