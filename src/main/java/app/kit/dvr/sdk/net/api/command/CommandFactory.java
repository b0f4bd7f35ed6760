package app.kit.dvr.sdk.net.api.command;

import java.io.IOException;

import app.camera.command.CommandUrlBuilder;
import app.device.connect.DeviceConnector;
import base.net.protocol.result.CheckResult;

/**
 * Makes requests to the camera at the current DVR address (DeviceConnector.dvrIp). A typed
 * request reads its reply into the result class it was made for.
 */
public class CommandFactory {

    public static Request newRequest() {
        return new Request(DeviceConnector.dvrIp);
    }

    public static <T extends CheckResult> TypedRequest<T> newTypedRequest(Class<T> type) {
        return new TypedRequest<>(DeviceConnector.dvrIp, type);
    }

    public static class Request {
        public final String host;

        public Request(String host) {
            this.host = host;
        }

        /** Sends the command path and reads the reply into a new result of the given type. */
        public <R extends CheckResult> R send(String path, Class<R> type) {
            R result;
            try {
                result = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(type.getName(), e);
            }
            try {
                result.parse(CommandUrlBuilder.get("http://" + host + path));
            } catch (IOException e) {
                result.fail(e);
            }
            return result;
        }
    }

    public static class TypedRequest<T extends CheckResult> extends Request {
        public final Class<T> type;

        public TypedRequest(String host, Class<T> type) {
            super(host);
            this.type = type;
        }

        public T send(String path) {
            return send(path, type);
        }
    }
}
