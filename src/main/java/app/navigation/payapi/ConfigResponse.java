/*
 * Config response with only the shared status code and description.
 */
package app.navigation.payapi;

public class ConfigResponse extends BaseResponse {
}
