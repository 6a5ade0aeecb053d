/*
 * Holds one notification record as a protobuf-lite message with twelve scalar fields (strings,
 * 64-bit times and a 32-bit priority, field numbers 1 to 12) and a repeated list of TextMessage
 * actions as field 13. writeTo and getSerializedSize emit only non-empty and non-zero fields, in
 * field-number order. dynamicMethod answers the runtime's requests: it creates fresh mutable
 * instances, parses a stream into one, merges, freezes, and hands out the shared default instance
 * and the lazily built parser. parseFrom goes through the shared immutable DEFAULT_INSTANCE, and
 * each action is parsed with TextMessage's parser and appended to this record's list.
 */
package proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

public final class NotificationRecord extends GeneratedMessageLite<
                            NotificationRecord, NotificationRecord.NotificationRecordBuilder> implements NotificationRecordOrBuilder {
    /**
     * Shared, frozen record with every field at its default. It is the prototype for parseFrom,
     * for the builder and for the parser.
     */
    private static final NotificationRecord DEFAULT_INSTANCE;
    /**
     * Presence bits; in this class they change only when a merge ORs in the other record's bits.
     */
    private int bitField0;
    /**
     * String fields start as "" rather than null, so the isEmpty checks in writeTo,
     * getSerializedSize and VISIT can run on a record on which nothing has been set.
     */
    private String title;
    private String subtitle;
    /**
     * Times are raw 64-bit values written as int64 varints; 0 is treated as unset, is left out on
     * write and reads back as 0.
     */
    private long postTime;
    private String tag;
    private long updateTime;
    private long expireTime;
    private String packageName;
    private String channelId;
    private String category;
    private String sound;
    private String iconUrl;
    /**
     * Written as int32 field 12; a negative value takes ten bytes on the wire because int32
     * varints are sign-extended to 64 bits.
     */
    private int priority;
    /**
     * Starts as the shared empty list, which cannot be modified. Parsing swaps in a mutable copy
     * before the first add, and MAKE_IMMUTABLE freezes the list.
     */
    private Internal.ProtobufList<TextMessage> actions;

    /**
     * Sets every string to "" and actions to the empty list while the numbers stay 0, so a new
     * record serializes to zero bytes.
     */
    private NotificationRecord() {
        title = "";
        subtitle = "";
        tag = "";
        packageName = "";
        channelId = "";
        category = "";
        sound = "";
        iconUrl = "";
        actions = emptyProtobufList();
    }

    static {
        // Built once at class load and frozen. makeImmutable reaches MAKE_IMMUTABLE below, which
        // freezes the actions list so the shared default cannot gain actions.
        DEFAULT_INSTANCE = new NotificationRecord();
        DEFAULT_INSTANCE.makeImmutable();
    }

    /**
     * Parses a complete encoded record through the default instance. Malformed bytes, or a string
     * field that is not valid UTF-8, raise InvalidProtocolBufferException.
     */
    public static NotificationRecord parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    /**
     * Getters return the stored value directly; a field absent from the parsed bytes reads as ""
     * or 0.
     */
    public String getTitle() {
        return this.title;
    }

    public long getPostTime() {
        return this.postTime;
    }

    public long getExpireTime() {
        return this.expireTime;
    }

    public String getTag() {
        return this.tag;
    }

    public long getUpdateTime() {
        return this.updateTime;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    /**
     * Writes the fields that are set, the way parsing reads them: "" and 0 count as unset and are
     * left out, and each action is one field 13.
     */
    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        if (!title.isEmpty()) output.writeString(1, title);
        if (!subtitle.isEmpty()) output.writeString(2, subtitle);
        if (postTime != 0) output.writeInt64(3, postTime);
        if (!tag.isEmpty()) output.writeString(4, tag);
        if (updateTime != 0) output.writeInt64(5, updateTime);
        if (expireTime != 0) output.writeInt64(6, expireTime);
        if (!packageName.isEmpty()) output.writeString(7, packageName);
        if (!channelId.isEmpty()) output.writeString(8, channelId);
        if (!category.isEmpty()) output.writeString(9, category);
        if (!sound.isEmpty()) output.writeString(10, sound);
        if (!iconUrl.isEmpty()) output.writeString(11, iconUrl);
        if (priority != 0) output.writeInt32(12, priority);
        for (TextMessage action : actions) output.writeMessage(13, action);
    }

    /**
     * The size of what writeTo writes, computed on each call.
     */
    @Override
    public int getSerializedSize() {
        // Mirrors writeTo field by field so the two agree. For a record whose only field is title
        // "Hi", the size is 1 tag byte + 1 length byte + 2 text bytes = 4.
        int size = 0;
        if (!title.isEmpty()) size += CodedOutputStream.computeStringSize(1, title);
        if (!subtitle.isEmpty()) size += CodedOutputStream.computeStringSize(2, subtitle);
        if (postTime != 0) size += CodedOutputStream.computeInt64Size(3, postTime);
        if (!tag.isEmpty()) size += CodedOutputStream.computeStringSize(4, tag);
        if (updateTime != 0) size += CodedOutputStream.computeInt64Size(5, updateTime);
        if (expireTime != 0) size += CodedOutputStream.computeInt64Size(6, expireTime);
        if (!packageName.isEmpty()) size += CodedOutputStream.computeStringSize(7, packageName);
        if (!channelId.isEmpty()) size += CodedOutputStream.computeStringSize(8, channelId);
        if (!category.isEmpty()) size += CodedOutputStream.computeStringSize(9, category);
        if (!sound.isEmpty()) size += CodedOutputStream.computeStringSize(10, sound);
        if (!iconUrl.isEmpty()) size += CodedOutputStream.computeStringSize(11, iconUrl);
        if (priority != 0) size += CodedOutputStream.computeInt32Size(12, priority);
        for (TextMessage action : actions) size += CodedOutputStream.computeMessageSize(13, action);
        return size;
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method,
                              Object arg0, Object arg1) {
        // Dispatches each runtime request by its kind; any kind not listed here reaches the throw
        // at the end.
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new NotificationRecord();
            }
            case IS_INITIALIZED: {
                // A non-null answer means initialized; there are no required fields, so every
                // instance passes.
                return DEFAULT_INSTANCE;
            }
            case MAKE_IMMUTABLE: {
                // Only the list needs freezing; the other fields are immutable strings and
                // primitives.
                actions.makeImmutable();
                return null;
            }
            case NEW_BUILDER: {
                return new NotificationRecordBuilder();
            }
            case VISIT: {
                // For a merge, each visit call is told whether the field is non-default on each
                // side, and it keeps this record's value unless the other's is non-default. So ""
                // or 0 in other never clears a field.
                GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
                NotificationRecord other = (NotificationRecord) arg1;
                title = visitor.visitString(!title.isEmpty(), title,
                        !other.title.isEmpty(), other.title);
                subtitle = visitor.visitString(!subtitle.isEmpty(), subtitle,
                        !other.subtitle.isEmpty(), other.subtitle);
                postTime = visitor.visitLong(postTime != 0, postTime,
                        other.postTime != 0, other.postTime);
                tag = visitor.visitString(!tag.isEmpty(), tag,
                        !other.tag.isEmpty(), other.tag);
                updateTime = visitor.visitLong(updateTime != 0, updateTime,
                        other.updateTime != 0, other.updateTime);
                expireTime = visitor.visitLong(expireTime != 0, expireTime,
                        other.expireTime != 0, other.expireTime);
                packageName = visitor.visitString(!packageName.isEmpty(), packageName,
                        !other.packageName.isEmpty(), other.packageName);
                channelId = visitor.visitString(!channelId.isEmpty(), channelId,
                        !other.channelId.isEmpty(), other.channelId);
                category = visitor.visitString(!category.isEmpty(), category,
                        !other.category.isEmpty(), other.category);
                sound = visitor.visitString(!sound.isEmpty(), sound,
                        !other.sound.isEmpty(), other.sound);
                iconUrl = visitor.visitString(!iconUrl.isEmpty(), iconUrl,
                        !other.iconUrl.isEmpty(), other.iconUrl);
                priority = visitor.visitInt(priority != 0, priority,
                        other.priority != 0, other.priority);
                // For a merge, the other record's actions are appended after this record's own
                // rather than replacing them.
                actions = visitor.visitList(actions, other.actions);
                if (visitor == GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                    // Only a merge combines presence bits; other visitors leave them alone.
                    bitField0 |= other.bitField0;
                }
                return this;
            }
            case MERGE_FROM_STREAM: {
                CodedInputStream input = (CodedInputStream) arg0;
                ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
                // Reads tag after tag until the end of input or an end-group tag. A scalar field
                // that appears twice keeps its last value, while actions accumulate.
                boolean done = false;
                while (!done) {
                    try {
                        // A tag is the field number times 8 plus the wire type: 10 is field 1 with
                        // type 2 (length-delimited), 24 is field 3 with type 0 (varint), and 106
                        // is field 13 with type 2.
                        int tag = input.readTag();
                        switch (tag) {
                            // readTag returns 0 at the end of input.
                            case 0:
                                done = true;
                                break;
                            case 10: {
                                title = input.readStringRequireUtf8();
                                break;
                            }
                            case 18: {
                                subtitle = input.readStringRequireUtf8();
                                break;
                            }
                            case 24: {
                                postTime = input.readInt64();
                                break;
                            }
                            case 34: {
                                // this.tag names the field, because the local tag holds the wire
                                // tag in this loop.
                                this.tag = input.readStringRequireUtf8();
                                break;
                            }
                            case 40: {
                                updateTime = input.readInt64();
                                break;
                            }
                            case 48: {
                                expireTime = input.readInt64();
                                break;
                            }
                            case 58: {
                                packageName = input.readStringRequireUtf8();
                                break;
                            }
                            case 66: {
                                channelId = input.readStringRequireUtf8();
                                break;
                            }
                            case 74: {
                                category = input.readStringRequireUtf8();
                                break;
                            }
                            case 82: {
                                sound = input.readStringRequireUtf8();
                                break;
                            }
                            case 90: {
                                iconUrl = input.readStringRequireUtf8();
                                break;
                            }
                            case 96: {
                                priority = input.readInt32();
                                break;
                            }
                            case 106: {
                                // The empty default list cannot be modified, so it is copied once
                                // before the first action is added; later adds reuse that copy.
                                if (!actions.isModifiable()) {
                                    actions = GeneratedMessageLite.mutableCopy(actions);
                                }
                                // Parses the length-delimited embedded action with TextMessage's
                                // shared parser.
                                actions.add(input.readMessage(TextMessage.parser(), extensionRegistry));
                                break;
                            }
                            default: {
                                // Unknown fields are skipped, not rejected. skipField returns
                                // false on an end-group tag, which ends this message.
                                if (!input.skipField(tag)) {
                                    done = true;
                                }
                                break;
                            }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // dynamicMethod declares no checked exceptions, so parse errors are
                        // wrapped in RuntimeException with the partly filled record attached.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        // Any other I/O failure becomes an InvalidProtocolBufferException with the
                        // same message and is then wrapped the same way.
                        throw new RuntimeException(
                                new InvalidProtocolBufferException(
                                        e.getMessage()).setUnfinishedMessage(this));
                    } finally {
                    }
                }
            }
            // When the read loop ends, control falls through into this case, so a stream merge
            // also returns the default instance.
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                // Double-checked locking on the volatile PARSER builds the parser once, and
                // threads that skip the lock still see it fully built.
                if (PARSER == null) {
                    synchronized (NotificationRecord.class) {
                        if (PARSER == null) {
                            PARSER = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                        }
                    }
                }
                return PARSER;
            }
        }
        // Request kinds without a case above end here.
        throw new UnsupportedOperationException();
    }

    /**
     * Builder that starts from the default record.
     */
    public static final class NotificationRecordBuilder
            extends GeneratedMessageLite.Builder<
                                    NotificationRecord, NotificationRecord.NotificationRecordBuilder> implements NotificationRecordOrBuilder {
        private NotificationRecordBuilder() {
            super(NotificationRecord.DEFAULT_INSTANCE);
        }
    }

    /**
     * Stays null until the first GET_PARSER request creates it.
     */
    private static volatile Parser<NotificationRecord> PARSER;
}
