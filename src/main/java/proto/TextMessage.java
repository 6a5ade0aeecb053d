/*
 * Wraps a single UTF-8 text string as protobuf-lite field 1, and NotificationRecord reads and
 * writes a list of these as its actions. Serialization leaves the field out when it is empty.
 * Parsing keeps the last field 1 it sees and skips any other field. dynamicMethod supplies the
 * fresh instances, the shared immutable default and the lazily created parser that the runtime
 * asks for.
 */
package proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

public final class TextMessage extends GeneratedMessageLite<
                            TextMessage, TextMessage.TextMessageBuilder> implements TextMessageOrBuilder {
    /**
     * Shared, frozen empty message. It is the prototype for parsing and builders and the base of
     * the parser.
     */
    private static final TextMessage DEFAULT_INSTANCE;

    /**
     * Starts text as "" so that isEmpty never meets null and a new message serializes to zero
     * bytes.
     */
    private TextMessage() {
        text = "";
    }

    private String text;

    static {
        // Made immutable at class load; MAKE_IMMUTABLE has nothing to freeze here.
        DEFAULT_INSTANCE = new TextMessage();
        DEFAULT_INSTANCE.makeImmutable();
    }

    /**
     * Returns the shared parser, which is created on first use through GET_PARSER.
     * NotificationRecord uses it to read each action.
     */
    public static Parser<TextMessage> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    /**
     * Writes field 1 unless the text is empty, which parsing reads back as "".
     */
    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        if (!text.isEmpty()) output.writeString(1, text);
    }

    @Override
    public int getSerializedSize() {
        // For text "Hi" the size is 1 tag byte + 1 length byte + 2 UTF-8 bytes = 4; an empty text
        // gives 0.
        return text.isEmpty() ? 0 : CodedOutputStream.computeStringSize(1, text);
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method,
                              Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new TextMessage();
            }
            case IS_INITIALIZED: {
                // A non-null answer means initialized; with no required fields, every instance
                // passes.
                return DEFAULT_INSTANCE;
            }
            case MAKE_IMMUTABLE: {
                // Nothing to freeze, because the only field is an immutable String.
                return null;
            }
            case NEW_BUILDER: {
                return new TextMessageBuilder();
            }
            case VISIT: {
                GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
                TextMessage other = (TextMessage) arg1;
                // For a merge, the other message's text replaces this one only when it is
                // non-empty.
                text = visitor.visitString(!text.isEmpty(), text,
                        !other.text.isEmpty(), other.text);
                GeneratedMessageLite.MergeFromVisitor unused = GeneratedMessageLite.MergeFromVisitor.INSTANCE;
                return this;
            }
            case MERGE_FROM_STREAM: {
                CodedInputStream input =
                        (CodedInputStream) arg0;
                ExtensionRegistryLite extensionRegistry =
                        (ExtensionRegistryLite) arg1;
                boolean done = false;
                // Reads until the end of input (tag 0) or an end-group tag; a repeated field 1
                // leaves its last value.
                while (!done) {
                    try {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            // Tag 10 is field 1 with wire type 2 (length-delimited); bytes that
                            // are not valid UTF-8 cause InvalidProtocolBufferException.
                            case 10: {
                                text = input.readStringRequireUtf8();
                                break;
                            }
                            default: {
                                // Unknown fields are skipped rather than rejected; false means an
                                // end-group tag, which stops the loop.
                                if (!input.skipField(tag)) {
                                    done = true;
                                }
                                break;
                            }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // Wrapped because dynamicMethod declares no checked exceptions; the partly
                        // read message is attached to the exception.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        // Any other I/O failure becomes an InvalidProtocolBufferException with the
                        // same message and is then wrapped.
                        throw new RuntimeException(
                                new InvalidProtocolBufferException(
                                        e.getMessage()).setUnfinishedMessage(this));
                    } finally {
                    }
                }
            }
            // The read loop falls through into this case, so a stream merge returns the default
            // instance.
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                // Double-checked on the volatile PARSER so that it is built once, even when
                // several threads make their first call at the same time.
                if (PARSER == null) {
                    synchronized (TextMessage.class) {
                        if (PARSER == null) {
                            PARSER = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                        }
                    }
                }
                return PARSER;
            }
        }
        throw new UnsupportedOperationException();
    }

    public static final class TextMessageBuilder
            extends GeneratedMessageLite.Builder<
                                    TextMessage, TextMessage.TextMessageBuilder> implements TextMessageOrBuilder {
        /**
         * Builder that starts from the empty default message.
         */
        private TextMessageBuilder() {
            super(TextMessage.DEFAULT_INSTANCE);
        }
    }

    /**
     * Stays null until the first GET_PARSER request creates it.
     */
    private static volatile Parser<TextMessage> PARSER;
}
