/*
 * There is one constant, so a switch on this type has only the STREAM case.
 */
package id.norlavan.lagusundasedih;

/**
 * How the pages' tracks are played: streamed by AudioService.
 */
public enum PlayerType {
    STREAM
}
