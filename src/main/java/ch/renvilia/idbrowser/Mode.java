/*
 * Chooses the data source, persisted by ordinal, so order matters.
 */
package ch.renvilia.idbrowser;

public enum Mode {

    Webservice,

    Database

}
