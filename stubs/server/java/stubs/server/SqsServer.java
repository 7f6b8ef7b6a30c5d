// Replacement for SQS SendMessage as aws-android-sdk-sqs 2.16.13 sends it (form POST to the queue URL); keeps and logs each message.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class SqsServer implements HttpHandler {
    /** Every message sent: queue (the queue URL's path), body, id. */
    private final List<JSONObject> messages = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String xml;
        int status = 200;
        try {
            JSONObject form = ApiServer.query(ApiServer.read(exchange.getRequestBody()));
            // Only SendMessage is handled; SQS's other actions, such as ReceiveMessage, get a 400
            // here, where SQS would carry them out.
            if (!form.optString("Action").equals("SendMessage")) throw new IllegalArgumentException("Unsupported action " + form.optString("Action"));
            // Any path is taken as a queue, whereas SQS rejects a queue that does not exist.
            String queue = exchange.getRequestURI().getPath();
            String id = UUID.randomUUID().toString();
            messages.add(new JSONObject().put("queue", queue).put("body", form.getString("MessageBody")).put("id", id));
            Servers.log("SQS " + queue + " <- " + form.getString("MessageBody"));
            xml = "<SendMessageResponse><SendMessageResult><MD5OfMessageBody>" + S3Server.md5(form.getString("MessageBody").getBytes(StandardCharsets.UTF_8))
                    + "</MD5OfMessageBody><MessageId>" + id + "</MessageId></SendMessageResult><ResponseMetadata><RequestId>" + UUID.randomUUID()
                    + "</RequestId></ResponseMetadata></SendMessageResponse>";
        } catch (Exception e) {
            status = 400;
            // Every failure, even a missing MessageBody, reports InvalidParameterValue, where SQS
            // would answer MissingParameter.
            xml = "<ErrorResponse><Error><Type>Sender</Type><Code>InvalidParameterValue</Code><Message>" + e.getMessage()
                    + "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>";
        }
        ApiServer.send(exchange, status, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
    }
}
