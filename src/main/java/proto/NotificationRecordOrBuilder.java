package proto;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Common view of NotificationRecord and its builder.
 */
public interface NotificationRecordOrBuilder extends MessageLiteOrBuilder {
}
