package studio.zaldelio.vserversigns.network;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import studio.zaldelio.vserversigns.libs.gson.JsonElement;
import studio.zaldelio.vserversigns.libs.gson.JsonObject;
import studio.zaldelio.vserversigns.libs.gson.JsonParser;
import studio.zaldelio.vserversigns.model.ServerStatus;

/** Reads a backend's player counts and MOTD with the Server List Ping, over plain TCP. */
public final class MinecraftServerPinger {

    /** -1 asks for the status without claiming a client version; servers answer any number here. */
    private static final int PROTOCOL_VERSION = -1;
    /** The largest length a three-byte VarInt can give, which is the protocol's packet limit. */
    private static final int MAX_PACKET_LENGTH = 2_097_151;

    /**
     * Never throws: every failure comes back as an offline status whose reason says what went
     * wrong, with the time spent until then. The timeout applies to connecting and to each read.
     */
    public ServerStatus ping(Endpoint endpoint, int timeoutMillis) {
        long started = System.nanoTime();
        // The socket is closed on every path, including the offline returns from the catch blocks
        // below.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(endpoint.host(), endpoint.port()), timeoutMillis);
            socket.setSoTimeout(timeoutMillis);
            OutputStream output = socket.getOutputStream();
            DataInputStream input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));

            // A handshake asking for next state 1 (status), then the empty status request.
            ByteArrayOutputStream handshake = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(handshake);
            // The packet id is written into the body, so writePacket's length prefix counts it
            // along with the fields.
            writeVarInt(data, 0x00);
            writeVarInt(data, PROTOCOL_VERSION);
            byte[] host = endpoint.host().getBytes(StandardCharsets.UTF_8);
            writeVarInt(data, host.length);
            data.write(host);
            // writeShort sends the low 16 bits big-endian, which fits any port from 0 to 65535 as
            // an unsigned short.
            data.writeShort(endpoint.port());
            writeVarInt(data, 1);
            writePacket(output, handshake.toByteArray());
            // The status request is only packet id 0x00 with no fields, so its frame is the two
            // bytes 01 00.
            writePacket(output, new byte[] {0x00});

            DataInputStream response = readPacket(input, 0x00);
            // The JSON is itself length-prefixed inside the response packet, and readLength bounds
            // the array before it is allocated.
            byte[] json = new byte[readLength(response)];
            response.readFully(json);
            int online;
            int maximum;
            String motd;
            try {
                JsonObject root = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject players = root.getAsJsonObject("players");
                online = players.get("online").getAsInt();
                maximum = players.get("max").getAsInt();
                motd = stripFormatting(plainText(root.get("description")));
            } catch (RuntimeException exception) {
                // Gson reports malformed JSON, a wrong shape and missing fields as unchecked
                // exceptions, which all mean the server's answer is not a status.
                throw new InvalidResponseException();
            }

            // The latency is the ping exchange alone, so connecting and the status JSON do not
            // count towards it.
            long pingStarted = System.nanoTime();
            ByteArrayOutputStream ping = new ByteArrayOutputStream();
            data = new DataOutputStream(ping);
            writeVarInt(data, 0x01);
            // The sent time is also the payload. Comparing the echo rejects a reply that belongs
            // to some other ping.
            data.writeLong(pingStarted);
            writePacket(output, ping.toByteArray());
            // A payload shorter than eight bytes makes readLong throw EOFException, which is
            // reported as an invalid response.
            if (readPacket(input, 0x01).readLong() != pingStarted) {
                throw new InvalidResponseException();
            }
            long latency = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - pingStarted);
            // An online status carries an empty reason.
            return new ServerStatus(true, online, maximum, motd, System.currentTimeMillis(), latency, "");
        } catch (SocketTimeoutException exception) {
            // SocketTimeoutException, ConnectException and InvalidResponseException are all
            // IOExceptions, so they must be caught before the IOException clause to keep their own
            // reasons.
            return ServerStatus.offline("timeout", elapsedMillis(started));
        } catch (ConnectException exception) {
            return ServerStatus.offline("refused", elapsedMillis(started));
        } catch (EOFException | InvalidResponseException exception) {
            return ServerStatus.offline("invalid response", elapsedMillis(started));
        } catch (IOException | RuntimeException exception) {
            // This also covers an unknown host and, as a RuntimeException, a port that
            // InetSocketAddress rejects as out of range.
            return ServerStatus.offline("unreachable", elapsedMillis(started));
        }
    }

    /**
     * A description is either a plain string or a text component whose "extra" array holds more
     * strings or components, so the parts are joined depth first.
     */
    private static String plainText(JsonElement element) {
        // A status without a description gives an empty MOTD instead of failing.
        if (element == null || element.isJsonNull()) return "";
        if (element.isJsonPrimitive()) return element.getAsString();
        if (element.isJsonArray()) {
            StringBuilder text = new StringBuilder();
            element.getAsJsonArray().forEach(part -> text.append(plainText(part)));
            return text.toString();
        }
        JsonObject component = element.getAsJsonObject();
        String text = component.has("text") ? plainText(component.get("text")) : "";
        // The own text comes before the extra parts, so {"text":"A","extra":["B",{"text":"C"}]}
        // gives "ABC".
        return component.has("extra") ? text + plainText(component.get("extra")) : text;
    }

    /** Legacy codes are '§' and one character; a trailing lone '§' is dropped too. */
    private static String stripFormatting(String text) {
        StringBuilder plain = new StringBuilder(text.length());
        for (int index = 0; index < text.length(); index++) {
            // Skipping one extra index drops the code character, so "§aHi§" becomes "Hi".
            if (text.charAt(index) == '§') index++;
            else plain.append(text.charAt(index));
        }
        return plain.toString();
    }

    private static void writePacket(OutputStream output, byte[] packet) throws IOException {
        // A VarInt for an int takes at most five bytes, so the buffer never has to grow.
        ByteArrayOutputStream framed = new ByteArrayOutputStream(packet.length + 5);
        writeVarInt(new DataOutputStream(framed), packet.length);
        framed.write(packet);
        // The length and the body go out in a single write and a single flush.
        output.write(framed.toByteArray());
        output.flush();
    }

    /** Reads one whole packet and checks its id, so a short or foreign packet fails here. */
    private static DataInputStream readPacket(DataInputStream input, int expectedId) throws IOException {
        // readFully waits for the whole declared length, or throws EOFException if the stream ends
        // first.
        byte[] packet = new byte[readLength(input)];
        input.readFully(packet);
        DataInputStream body = new DataInputStream(new ByteArrayInputStream(packet));
        if (readVarInt(body) != expectedId) throw new InvalidResponseException();
        return body;
    }

    private static int readLength(DataInputStream input) throws IOException {
        int length = readVarInt(input);
        // A negative length can only come from a five-byte VarInt whose top bit is set.
        if (length < 0 || length > MAX_PACKET_LENGTH) throw new InvalidResponseException();
        return length;
    }

    private static void writeVarInt(DataOutputStream output, int value) throws IOException {
        // Seven bits are sent per byte, low bits first, and 0x80 marks that more bytes follow. The
        // unsigned shift makes negative values end after five bytes: 300 gives AC 02, and -1 gives
        // FF FF FF FF 0F.
        while ((value & ~0x7F) != 0) {
            output.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        output.writeByte(value);
    }

    private static int readVarInt(DataInputStream input) throws IOException {
        int value = 0;
        // At most five bytes are read, at shifts 0 to 28. A fifth byte that still has its
        // continuation bit set is rejected.
        for (int shift = 0; shift < 35; shift += 7) {
            byte part = input.readByte();
            // For AC 02 this gives 0x2C | (0x02 << 7) = 300.
            value |= (part & 0x7F) << shift;
            if ((part & 0x80) == 0) return value;
        }
        throw new InvalidResponseException();
    }

    private static long elapsedMillis(long started) {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started);
    }

    /** A reply that breaks the protocol: a wrong packet id or length, or JSON that is not a status. */
    private static final class InvalidResponseException extends IOException {
    }
}
