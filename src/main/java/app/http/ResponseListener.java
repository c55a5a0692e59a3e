/*
 * Receives each successful response body with the id that submit returned.
 */
package app.http;

public interface ResponseListener {
    void onResponse(int id, ResponseBody responseBody);
}
