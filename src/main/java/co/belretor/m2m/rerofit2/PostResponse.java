/*
 * Plain holder for a server reply's result and message text.
 */
package co.belretor.m2m.rerofit2;

public class PostResponse {
    String result;
    String message;
}
