package com.galsaza.meetsleep.edflib;

/** A bad argument to EDFwriter, or a file that can't be completed as a valid EDF+/BDF+ file. */
public class EDFException extends Exception {
    public EDFException(String message) {
        super(message);
    }
}
