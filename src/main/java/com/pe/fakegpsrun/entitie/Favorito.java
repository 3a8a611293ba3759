/*
 * Holds one row of the Favorito table.
 */
package com.pe.fakegpsrun.entitie;

public class Favorito {
    public String nombre;
    public String descripcion;
    public float latitud;
    public float longitud;
}
