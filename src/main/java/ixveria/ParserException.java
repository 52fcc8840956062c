package ixveria;

/**
 * Aborts parsing; the reason is already in the parser's error list.
 */
public class ParserException extends Exception {
}
