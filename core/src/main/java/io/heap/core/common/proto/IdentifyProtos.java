package io.heap.core.common.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.Timestamp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class IdentifyProtos {
  private IdentifyProtos() {}
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }
  public interface UserIdentificationOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {

    /**
     * <code>string envId = 1;</code>
     */
    java.lang.String getEnvId();
    /**
     * <code>string envId = 1;</code>
     */
    com.google.protobuf.ByteString
        getEnvIdBytes();

    /**
     * <code>string userId = 2;</code>
     */
    java.lang.String getUserId();
    /**
     * <code>string userId = 2;</code>
     */
    com.google.protobuf.ByteString
        getUserIdBytes();

    /**
     * <code>string identity = 3;</code>
     */
    java.lang.String getIdentity();
    /**
     * <code>string identity = 3;</code>
     */
    com.google.protobuf.ByteString
        getIdentityBytes();

    /**
     * <code>.google.protobuf.Timestamp time = 4;</code>
     */
    boolean hasTime();
    /**
     * <code>.google.protobuf.Timestamp time = 4;</code>
     */
    com.google.protobuf.Timestamp getTime();

    /**
     * <pre>
     * The library info
     * </pre>
     */
    boolean hasLibrary();
    /**
     * <pre>
     * The library info
     * </pre>
     */
    io.heap.core.common.proto.CommonProtos.LibraryInfo getLibrary();

    /**
     * <code>string ip_override = 6;</code>
     */
    java.lang.String getIpOverride();
    /**
     * <code>string ip_override = 6;</code>
     */
    com.google.protobuf.ByteString
        getIpOverrideBytes();

    /**
     * <code>bool time_override = 7;</code>
     */
    boolean getTimeOverride();
  }
  public  static final class UserIdentification extends
      com.google.protobuf.GeneratedMessageLite<
          UserIdentification, UserIdentification.Builder> implements
      UserIdentificationOrBuilder {
    private UserIdentification() {
      envId_ = "";
      userId_ = "";
      identity_ = "";
      ipOverride_ = "";
    }
    private int bitField0_;
    public static final int ENV_ID_FIELD_NUMBER = 1;
    private java.lang.String envId_;
    /**
     * <code>string envId = 1;</code>
     */
    public java.lang.String getEnvId() {
      return envId_;
    }
    /**
     * <code>string envId = 1;</code>
     */
    public com.google.protobuf.ByteString
        getEnvIdBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(envId_);
    }
    /**
     * <code>string envId = 1;</code>
     */
    private void setEnvId(
        java.lang.String value) {
      if (value == null) {
    throw new NullPointerException();
  }

      envId_ = value;
    }
    /**
     * <code>string envId = 1;</code>
     */
    private void clearEnvId() {

      envId_ = getDefaultInstance().getEnvId();
    }
    /**
     * <code>string envId = 1;</code>
     */
    private void setEnvIdBytes(
        com.google.protobuf.ByteString value) {
  checkByteStringIsUtf8(value);

      envId_ = value.toStringUtf8();
    }

    public static final int USER_ID_FIELD_NUMBER = 2;
    private java.lang.String userId_;
    /**
     * <code>string userId = 2;</code>
     */
    public java.lang.String getUserId() {
      return userId_;
    }
    /**
     * <code>string userId = 2;</code>
     */
    public com.google.protobuf.ByteString
        getUserIdBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(userId_);
    }
    /**
     * <code>string userId = 2;</code>
     */
    private void setUserId(
        java.lang.String value) {
      if (value == null) {
    throw new NullPointerException();
  }

      userId_ = value;
    }
    /**
     * <code>string userId = 2;</code>
     */
    private void clearUserId() {

      userId_ = getDefaultInstance().getUserId();
    }
    /**
     * <code>string userId = 2;</code>
     */
    private void setUserIdBytes(
        com.google.protobuf.ByteString value) {
  checkByteStringIsUtf8(value);

      userId_ = value.toStringUtf8();
    }

    public static final int IDENTITY_FIELD_NUMBER = 3;
    private java.lang.String identity_;
    /**
     * <code>string identity = 3;</code>
     */
    public java.lang.String getIdentity() {
      return identity_;
    }
    /**
     * <code>string identity = 3;</code>
     */
    public com.google.protobuf.ByteString
        getIdentityBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(identity_);
    }
    /**
     * <code>string identity = 3;</code>
     */
    private void setIdentity(
        java.lang.String value) {
      if (value == null) {
    throw new NullPointerException();
  }

      identity_ = value;
    }
    /**
     * <code>string identity = 3;</code>
     */
    private void clearIdentity() {

      identity_ = getDefaultInstance().getIdentity();
    }
    /**
     * <code>string identity = 3;</code>
     */
    private void setIdentityBytes(
        com.google.protobuf.ByteString value) {
  checkByteStringIsUtf8(value);

      identity_ = value.toStringUtf8();
    }

    public static final int TIME_FIELD_NUMBER = 4;
    private com.google.protobuf.Timestamp time_;
    /**
     * <code>.google.protobuf.Timestamp time = 4;</code>
     */
    public boolean hasTime() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * <code>.google.protobuf.Timestamp time = 4;</code>
     */
    public com.google.protobuf.Timestamp getTime() {
      return time_ == null ? com.google.protobuf.Timestamp.getDefaultInstance() : time_;
    }
    /**
     * <code>.google.protobuf.Timestamp time = 4;</code>
     */
    private void setTime(com.google.protobuf.Timestamp value) {
      if (value == null) {
    throw new NullPointerException();
  }
      time_ = value;
      bitField0_ |= 0x00000001;
    }
    /**
     * <code>.google.protobuf.Timestamp time = 4;</code>
     */
    @SuppressWarnings("ReferenceEquality")
    private void mergeTime(com.google.protobuf.Timestamp value) {
      if (value == null) {
    throw new NullPointerException();
  }
      if (time_ != null &&
          time_ != com.google.protobuf.Timestamp.getDefaultInstance()) {
        time_ =
          com.google.protobuf.Timestamp.newBuilder(time_).mergeFrom(value).buildPartial();
      } else {
        time_ = value;
      }
      bitField0_ |= 0x00000001;
    }
    /**
     * <code>.google.protobuf.Timestamp time = 4;</code>
     */
    private void clearTime() {  time_ = null;
      bitField0_ = (bitField0_ & ~0x00000001);
    }

    public static final int LIBRARY_FIELD_NUMBER = 5;
    private io.heap.core.common.proto.CommonProtos.LibraryInfo library_;
    /**
     * <pre>
     * The library info
     * </pre>
     */
    public boolean hasLibrary() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    /**
     * <pre>
     * The library info
     * </pre>
     */
    public io.heap.core.common.proto.CommonProtos.LibraryInfo getLibrary() {
      return library_ == null ? io.heap.core.common.proto.CommonProtos.LibraryInfo.getDefaultInstance() : library_;
    }
    /**
     * <pre>
     * The library info
     * </pre>
     */
    private void setLibrary(io.heap.core.common.proto.CommonProtos.LibraryInfo value) {
      if (value == null) {
    throw new NullPointerException();
  }
      library_ = value;
      bitField0_ |= 0x00000002;
    }
    /**
     * <pre>
     * The library info
     * </pre>
     */
    @SuppressWarnings("ReferenceEquality")
    private void mergeLibrary(io.heap.core.common.proto.CommonProtos.LibraryInfo value) {
      if (value == null) {
    throw new NullPointerException();
  }
      if (library_ != null &&
          library_ != io.heap.core.common.proto.CommonProtos.LibraryInfo.getDefaultInstance()) {
        library_ =
          io.heap.core.common.proto.CommonProtos.LibraryInfo.newBuilder(library_).mergeFrom(value).buildPartial();
      } else {
        library_ = value;
      }
      bitField0_ |= 0x00000002;
    }
    /**
     * <pre>
     * The library info
     * </pre>
     */
    private void clearLibrary() {  library_ = null;
      bitField0_ = (bitField0_ & ~0x00000002);
    }

    public static final int IP_OVERRIDE_FIELD_NUMBER = 6;
    private java.lang.String ipOverride_;
    /**
     * <code>string ip_override = 6;</code>
     */
    public java.lang.String getIpOverride() {
      return ipOverride_;
    }
    /**
     * <code>string ip_override = 6;</code>
     */
    public com.google.protobuf.ByteString
        getIpOverrideBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(ipOverride_);
    }
    /**
     * <code>string ip_override = 6;</code>
     */
    private void setIpOverride(
        java.lang.String value) {
      if (value == null) {
    throw new NullPointerException();
  }

      ipOverride_ = value;
    }
    /**
     * <code>string ip_override = 6;</code>
     */
    private void clearIpOverride() {

      ipOverride_ = getDefaultInstance().getIpOverride();
    }
    /**
     * <code>string ip_override = 6;</code>
     */
    private void setIpOverrideBytes(
        com.google.protobuf.ByteString value) {
  checkByteStringIsUtf8(value);

      ipOverride_ = value.toStringUtf8();
    }

    public static final int TIME_OVERRIDE_FIELD_NUMBER = 7;
    private boolean timeOverride_;
    /**
     * <code>bool time_override = 7;</code>
     */
    public boolean getTimeOverride() {
      return timeOverride_;
    }
    /**
     * <code>bool time_override = 7;</code>
     */
    private void setTimeOverride(boolean value) {

      timeOverride_ = value;
    }
    /**
     * <code>bool time_override = 7;</code>
     */
    private void clearTimeOverride() {

      timeOverride_ = false;
    }

    public static io.heap.core.common.proto.IdentifyProtos.UserIdentification parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static io.heap.core.common.proto.IdentifyProtos.UserIdentification parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static io.heap.core.common.proto.IdentifyProtos.UserIdentification parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static io.heap.core.common.proto.IdentifyProtos.UserIdentification parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static io.heap.core.common.proto.IdentifyProtos.UserIdentification parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static io.heap.core.common.proto.IdentifyProtos.UserIdentification parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static io.heap.core.common.proto.IdentifyProtos.UserIdentification parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static io.heap.core.common.proto.IdentifyProtos.UserIdentification parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static io.heap.core.common.proto.IdentifyProtos.UserIdentification parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static io.heap.core.common.proto.IdentifyProtos.UserIdentification parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static io.heap.core.common.proto.IdentifyProtos.UserIdentification parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static io.heap.core.common.proto.IdentifyProtos.UserIdentification parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(io.heap.core.common.proto.IdentifyProtos.UserIdentification prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          io.heap.core.common.proto.IdentifyProtos.UserIdentification, Builder> implements
        io.heap.core.common.proto.IdentifyProtos.UserIdentificationOrBuilder {
      // Construct using io.heap.core.common.proto.IdentifyProtos.UserIdentification.newBuilder()
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      /**
       * <code>string envId = 1;</code>
       */
      public java.lang.String getEnvId() {
        return instance.getEnvId();
      }
      /**
       * <code>string envId = 1;</code>
       */
      public com.google.protobuf.ByteString
          getEnvIdBytes() {
        return instance.getEnvIdBytes();
      }
      /**
       * <code>string envId = 1;</code>
       */
      public Builder setEnvId(
          java.lang.String value) {
        copyOnWrite();
        instance.setEnvId(value);
        return this;
      }
      /**
       * <code>string envId = 1;</code>
       */
      public Builder clearEnvId() {
        copyOnWrite();
        instance.clearEnvId();
        return this;
      }
      /**
       * <code>string envId = 1;</code>
       */
      public Builder setEnvIdBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setEnvIdBytes(value);
        return this;
      }

      /**
       * <code>string userId = 2;</code>
       */
      public java.lang.String getUserId() {
        return instance.getUserId();
      }
      /**
       * <code>string userId = 2;</code>
       */
      public com.google.protobuf.ByteString
          getUserIdBytes() {
        return instance.getUserIdBytes();
      }
      /**
       * <code>string userId = 2;</code>
       */
      public Builder setUserId(
          java.lang.String value) {
        copyOnWrite();
        instance.setUserId(value);
        return this;
      }
      /**
       * <code>string userId = 2;</code>
       */
      public Builder clearUserId() {
        copyOnWrite();
        instance.clearUserId();
        return this;
      }
      /**
       * <code>string userId = 2;</code>
       */
      public Builder setUserIdBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setUserIdBytes(value);
        return this;
      }

      /**
       * <code>string identity = 3;</code>
       */
      public java.lang.String getIdentity() {
        return instance.getIdentity();
      }
      /**
       * <code>string identity = 3;</code>
       */
      public com.google.protobuf.ByteString
          getIdentityBytes() {
        return instance.getIdentityBytes();
      }
      /**
       * <code>string identity = 3;</code>
       */
      public Builder setIdentity(
          java.lang.String value) {
        copyOnWrite();
        instance.setIdentity(value);
        return this;
      }
      /**
       * <code>string identity = 3;</code>
       */
      public Builder clearIdentity() {
        copyOnWrite();
        instance.clearIdentity();
        return this;
      }
      /**
       * <code>string identity = 3;</code>
       */
      public Builder setIdentityBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setIdentityBytes(value);
        return this;
      }

      /**
       * <code>.google.protobuf.Timestamp time = 4;</code>
       */
      public boolean hasTime() {
        return instance.hasTime();
      }
      /**
       * <code>.google.protobuf.Timestamp time = 4;</code>
       */
      public com.google.protobuf.Timestamp getTime() {
        return instance.getTime();
      }
      /**
       * <code>.google.protobuf.Timestamp time = 4;</code>
       */
      public Builder setTime(com.google.protobuf.Timestamp value) {
        copyOnWrite();
        instance.setTime(value);
        return this;
        }
      /**
       * <code>.google.protobuf.Timestamp time = 4;</code>
       */
      public Builder setTime(
          com.google.protobuf.Timestamp.Builder builderForValue) {
        copyOnWrite();
        instance.setTime(builderForValue.build());
        return this;
      }
      /**
       * <code>.google.protobuf.Timestamp time = 4;</code>
       */
      public Builder mergeTime(com.google.protobuf.Timestamp value) {
        copyOnWrite();
        instance.mergeTime(value);
        return this;
        }
      /**
       * <code>.google.protobuf.Timestamp time = 4;</code>
       */
      public Builder clearTime() {  copyOnWrite();
        instance.clearTime();
        return this;
      }

      /**
       * <pre>
       * The library info
       * </pre>
       */
      public boolean hasLibrary() {
        return instance.hasLibrary();
      }
      /**
       * <pre>
       * The library info
       * </pre>
       */
      public io.heap.core.common.proto.CommonProtos.LibraryInfo getLibrary() {
        return instance.getLibrary();
      }
      /**
       * <pre>
       * The library info
       * </pre>
       */
      public Builder setLibrary(io.heap.core.common.proto.CommonProtos.LibraryInfo value) {
        copyOnWrite();
        instance.setLibrary(value);
        return this;
        }
      /**
       * <pre>
       * The library info
       * </pre>
       */
      public Builder setLibrary(
          io.heap.core.common.proto.CommonProtos.LibraryInfo.Builder builderForValue) {
        copyOnWrite();
        instance.setLibrary(builderForValue.build());
        return this;
      }
      /**
       * <pre>
       * The library info
       * </pre>
       */
      public Builder mergeLibrary(io.heap.core.common.proto.CommonProtos.LibraryInfo value) {
        copyOnWrite();
        instance.mergeLibrary(value);
        return this;
        }
      /**
       * <pre>
       * The library info
       * </pre>
       */
      public Builder clearLibrary() {  copyOnWrite();
        instance.clearLibrary();
        return this;
      }

      /**
       * <code>string ip_override = 6;</code>
       */
      public java.lang.String getIpOverride() {
        return instance.getIpOverride();
      }
      /**
       * <code>string ip_override = 6;</code>
       */
      public com.google.protobuf.ByteString
          getIpOverrideBytes() {
        return instance.getIpOverrideBytes();
      }
      /**
       * <code>string ip_override = 6;</code>
       */
      public Builder setIpOverride(
          java.lang.String value) {
        copyOnWrite();
        instance.setIpOverride(value);
        return this;
      }
      /**
       * <code>string ip_override = 6;</code>
       */
      public Builder clearIpOverride() {
        copyOnWrite();
        instance.clearIpOverride();
        return this;
      }
      /**
       * <code>string ip_override = 6;</code>
       */
      public Builder setIpOverrideBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setIpOverrideBytes(value);
        return this;
      }

      /**
       * <code>bool time_override = 7;</code>
       */
      public boolean getTimeOverride() {
        return instance.getTimeOverride();
      }
      /**
       * <code>bool time_override = 7;</code>
       */
      public Builder setTimeOverride(boolean value) {
        copyOnWrite();
        instance.setTimeOverride(value);
        return this;
      }
      /**
       * <code>bool time_override = 7;</code>
       */
      public Builder clearTimeOverride() {
        copyOnWrite();
        instance.clearTimeOverride();
        return this;
      }

    }
    @SuppressWarnings("unchecked")
    @Override
    protected final java.lang.Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        java.lang.Object arg0, java.lang.Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new io.heap.core.common.proto.IdentifyProtos.UserIdentification();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            java.lang.Object[] objects = new java.lang.Object[] {
              "bitField0_",
              "envId_",
              "userId_",
              "identity_",
              "time_",
              "library_",
              "ipOverride_",
              "timeOverride_",
            };
            java.lang.String info =
                "\u0000\u0007\u0000\u0001\u0001\u0007\u0007\u0000\u0000\u0000\u0001\u0208\u0002\u0208" +
                "\u0003\u0208\u0004\u1009\u0000\u0005\u1009\u0001\u0006\u0208\u0007\u0007";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<io.heap.core.common.proto.IdentifyProtos.UserIdentification> parser = PARSER;
          if (parser == null) {
            synchronized (io.heap.core.common.proto.IdentifyProtos.UserIdentification.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<io.heap.core.common.proto.IdentifyProtos.UserIdentification>(
                        DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
      }
      case GET_MEMOIZED_IS_INITIALIZED: {
        return (byte) 1;
      }
      case SET_MEMOIZED_IS_INITIALIZED: {
        return null;
      }
      }
      throw new UnsupportedOperationException();
    }


    private static final io.heap.core.common.proto.IdentifyProtos.UserIdentification DEFAULT_INSTANCE;
    static {
      UserIdentification defaultInstance = new UserIdentification();
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        UserIdentification.class, defaultInstance);
    }

    public static io.heap.core.common.proto.IdentifyProtos.UserIdentification getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<UserIdentification> PARSER;

    public static com.google.protobuf.Parser<UserIdentification> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

}
