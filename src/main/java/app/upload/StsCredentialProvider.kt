/*
 * Supplies temporary credentials to the OSS client by fetching a JSON token from an auth server,
 * sending the authorization value as a request header. The SDK calls getFederationToken when it
 * needs credentials, and a non-200 StatusCode or any failure surfaces as a ClientException.
 */
package app.upload

import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken
import com.alibaba.sdk.android.oss.common.utils.IOUtils
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class StsCredentialProvider(private val authServerUrl: String, private val authorization: String) : OSSFederationCredentialProvider() {
    @Throws(ClientException::class)
    override fun getFederationToken(): OSSFederationToken {
        try {
            val url = URL(authServerUrl)
            val conn: HttpURLConnection = url.openConnection() as HttpURLConnection
            conn.setRequestProperty("authorization", authorization)
            // Connect timeout of 5 × 1000 = 5000 ms.
            conn.connectTimeout = 5 * 1000
            val responseContent: String = IOUtils.readStreamAsString(conn.inputStream, "utf-8")
            val jsonObject = JSONObject(responseContent)
            val statusCode: Int = jsonObject.getInt("StatusCode")
            // StatusCode is read from the JSON body, not from the HTTP status line.
            if (statusCode == 200) {
                val ak: String = jsonObject.getString("AccessKeyId")
                val sk: String = jsonObject.getString("AccessKeySecret")
                val token: String = jsonObject.getString("SecurityToken")
                val expiration: String = jsonObject.getString("Expiration")
                return OSSFederationToken(ak, sk, token, expiration)
            } else {
                val errorCode: String = jsonObject.getString("ErrorCode")
                val errorMessage: String = jsonObject.getString("ErrorMessage")
                // The message reads "ErrorCode: X| ErrorMessage: Y". The catch below wraps it
                // again as the cause of a new ClientException.
                throw ClientException("ErrorCode: $errorCode| ErrorMessage: $errorMessage")
            }
        } catch (e: Exception) {
            throw ClientException(e)
        }
    }
}
