package proto;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Common view of TextMessage and its builder.
 */
public interface TextMessageOrBuilder extends MessageLiteOrBuilder {
}
