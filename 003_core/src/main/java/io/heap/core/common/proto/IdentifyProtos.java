package io.heap.core.common.proto;

/**
 *
 * Protos related to identification
 *
 */
public final class IdentifyProtos {
  private IdentifyProtos() {}
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }
  /**
   * <pre>
   * Sample input:
   * {
   *   "env_id": "3",
   *   "user_id": "someUserId",
   *   "identity": "someIdentity",
   *   "time" : ...,
   *   "library" : {...},
   * }
   * </pre>
   *
   * Protobuf type {@code UserIdentification}
   */
  public  static final class UserIdentification extends
      com.google.protobuf.GeneratedMessageLite<
          UserIdentification, UserIdentification.Builder> implements
      // @@protoc_insertion_point(message_implements:UserIdentification)
      UserIdentificationOrBuilder {
    private UserIdentification() {
      envId_ = "";
      userId_ = "";
      identity_ = "";
    }
    public static final int ENV_ID_FIELD_NUMBER = 1;
    private String envId_;
    /**
     * <code>optional string env_id = 1;</code>
     * @return The envId.
     */
    @java.lang.Override
    public String getEnvId() {
      return envId_;
    }
    /**
     * <code>optional string env_id = 1;</code>
     * @return The bytes for envId.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getEnvIdBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(envId_);
    }
    /**
     * <code>optional string env_id = 1;</code>
     * @param value The envId to set.
     */
    private void setEnvId(
        String value) {
      value.getClass();
  
      envId_ = value;
    }
    /**
     * <code>optional string env_id = 1;</code>
     */
    private void clearEnvId() {
      
      envId_ = getDefaultInstance().getEnvId();
    }
    /**
     * <code>optional string env_id = 1;</code>
     * @param value The bytes for envId to set.
     */
    private void setEnvIdBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      envId_ = value.toStringUtf8();
      
    }

    public static final int USER_ID_FIELD_NUMBER = 2;
    private String userId_;
    /**
     * <code>optional string user_id = 2;</code>
     * @return The userId.
     */
    @java.lang.Override
    public String getUserId() {
      return userId_;
    }
    /**
     * <code>optional string user_id = 2;</code>
     * @return The bytes for userId.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getUserIdBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(userId_);
    }
    /**
     * <code>optional string user_id = 2;</code>
     * @param value The userId to set.
     */
    private void setUserId(
        String value) {
      value.getClass();
  
      userId_ = value;
    }
    /**
     * <code>optional string user_id = 2;</code>
     */
    private void clearUserId() {
      
      userId_ = getDefaultInstance().getUserId();
    }
    /**
     * <code>optional string user_id = 2;</code>
     * @param value The bytes for userId to set.
     */
    private void setUserIdBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      userId_ = value.toStringUtf8();
      
    }

    public static final int IDENTITY_FIELD_NUMBER = 3;
    private String identity_;
    /**
     * <code>optional string identity = 3;</code>
     * @return The identity.
     */
    @java.lang.Override
    public String getIdentity() {
      return identity_;
    }
    /**
     * <code>optional string identity = 3;</code>
     * @return The bytes for identity.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getIdentityBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(identity_);
    }
    /**
     * <code>optional string identity = 3;</code>
     * @param value The identity to set.
     */
    private void setIdentity(
        String value) {
      value.getClass();
  
      identity_ = value;
    }
    /**
     * <code>optional string identity = 3;</code>
     */
    private void clearIdentity() {
      
      identity_ = getDefaultInstance().getIdentity();
    }
    /**
     * <code>optional string identity = 3;</code>
     * @param value The bytes for identity to set.
     */
    private void setIdentityBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      identity_ = value.toStringUtf8();
      
    }

    public static final int TIME_FIELD_NUMBER = 4;
    private com.google.protobuf.Timestamp time_;
    /**
     * <code>optional .google.protobuf.Timestamp time = 4;</code>
     */
    @java.lang.Override
    public boolean hasTime() {
      return time_ != null;
    }
    /**
     * <code>optional .google.protobuf.Timestamp time = 4;</code>
     * @return The time.
     */
    @java.lang.Override
    public com.google.protobuf.Timestamp getTime() {
      return time_ == null ? com.google.protobuf.Timestamp.getDefaultInstance() : time_;
    }
    /**
     * <code>optional .google.protobuf.Timestamp time = 4;</code>
     */
    private void setTime(com.google.protobuf.Timestamp value) {
      value.getClass();
  time_ = value;
      
      }
    /**
     * <code>optional .google.protobuf.Timestamp time = 4;</code>
     */
    private void mergeTime(com.google.protobuf.Timestamp value) {
      value.getClass();
  if (time_ != null &&
        time_ != com.google.protobuf.Timestamp.getDefaultInstance()) {
      time_ =
        com.google.protobuf.Timestamp.newBuilder(time_).mergeFrom(value).buildPartial();
    } else {
      time_ = value;
    }
    
    }
    /**
     * <code>optional .google.protobuf.Timestamp time = 4;</code>
     */
    private void clearTime() {  time_ = null;
      
    }

    public static final int LIBRARY_FIELD_NUMBER = 5;
    private CommonProtos.LibraryInfo library_;
    /**
     * <code>optional .LibraryInfo library = 5;</code>
     */
    @java.lang.Override
    public boolean hasLibrary() {
      return library_ != null;
    }
    /**
     * <code>optional .LibraryInfo library = 5;</code>
     * @return The library.
     */
    @java.lang.Override
    public CommonProtos.LibraryInfo getLibrary() {
      return library_ == null ? CommonProtos.LibraryInfo.getDefaultInstance() : library_;
    }
    /**
     * <code>optional .LibraryInfo library = 5;</code>
     */
    private void setLibrary(CommonProtos.LibraryInfo value) {
      value.getClass();
  library_ = value;
      
      }
    /**
     * <code>optional .LibraryInfo library = 5;</code>
     */
    private void mergeLibrary(CommonProtos.LibraryInfo value) {
      value.getClass();
  if (library_ != null &&
        library_ != CommonProtos.LibraryInfo.getDefaultInstance()) {
      library_ =
        CommonProtos.LibraryInfo.newBuilder(library_).mergeFrom(value).buildPartial();
    } else {
      library_ = value;
    }
    
    }
    /**
     * <code>optional .LibraryInfo library = 5;</code>
     */
    private void clearLibrary() {  library_ = null;
      
    }

    public static IdentifyProtos.UserIdentification parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static IdentifyProtos.UserIdentification parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static IdentifyProtos.UserIdentification parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static IdentifyProtos.UserIdentification parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static IdentifyProtos.UserIdentification parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static IdentifyProtos.UserIdentification parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static IdentifyProtos.UserIdentification parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static IdentifyProtos.UserIdentification parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static IdentifyProtos.UserIdentification parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static IdentifyProtos.UserIdentification parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static IdentifyProtos.UserIdentification parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static IdentifyProtos.UserIdentification parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(IdentifyProtos.UserIdentification prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    /**
     * Protobuf type {@code UserIdentification}
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          IdentifyProtos.UserIdentification, Builder> implements
        // @@protoc_insertion_point(builder_implements:UserIdentification)
        IdentifyProtos.UserIdentificationOrBuilder {
      // Construct using IdentifyProtos.UserIdentification.newBuilder()
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      /**
       * <code>optional string env_id = 1;</code>
       * @return The envId.
       */
      @java.lang.Override
      public String getEnvId() {
        return instance.getEnvId();
      }
      /**
       * <code>optional string env_id = 1;</code>
       * @return The bytes for envId.
       */
      @java.lang.Override
      public com.google.protobuf.ByteString
          getEnvIdBytes() {
        return instance.getEnvIdBytes();
      }
      /**
       * <code>optional string env_id = 1;</code>
       * @param value The envId to set.
       * @return This builder for chaining.
       */
      public Builder setEnvId(
          String value) {
        copyOnWrite();
        instance.setEnvId(value);
        return this;
      }
      /**
       * <code>optional string env_id = 1;</code>
       * @return This builder for chaining.
       */
      public Builder clearEnvId() {
        copyOnWrite();
        instance.clearEnvId();
        return this;
      }
      /**
       * <code>optional string env_id = 1;</code>
       * @param value The bytes for envId to set.
       * @return This builder for chaining.
       */
      public Builder setEnvIdBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setEnvIdBytes(value);
        return this;
      }

      /**
       * <code>optional string user_id = 2;</code>
       * @return The userId.
       */
      @java.lang.Override
      public String getUserId() {
        return instance.getUserId();
      }
      /**
       * <code>optional string user_id = 2;</code>
       * @return The bytes for userId.
       */
      @java.lang.Override
      public com.google.protobuf.ByteString
          getUserIdBytes() {
        return instance.getUserIdBytes();
      }
      /**
       * <code>optional string user_id = 2;</code>
       * @param value The userId to set.
       * @return This builder for chaining.
       */
      public Builder setUserId(
          String value) {
        copyOnWrite();
        instance.setUserId(value);
        return this;
      }
      /**
       * <code>optional string user_id = 2;</code>
       * @return This builder for chaining.
       */
      public Builder clearUserId() {
        copyOnWrite();
        instance.clearUserId();
        return this;
      }
      /**
       * <code>optional string user_id = 2;</code>
       * @param value The bytes for userId to set.
       * @return This builder for chaining.
       */
      public Builder setUserIdBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setUserIdBytes(value);
        return this;
      }

      /**
       * <code>optional string identity = 3;</code>
       * @return The identity.
       */
      @java.lang.Override
      public String getIdentity() {
        return instance.getIdentity();
      }
      /**
       * <code>optional string identity = 3;</code>
       * @return The bytes for identity.
       */
      @java.lang.Override
      public com.google.protobuf.ByteString
          getIdentityBytes() {
        return instance.getIdentityBytes();
      }
      /**
       * <code>optional string identity = 3;</code>
       * @param value The identity to set.
       * @return This builder for chaining.
       */
      public Builder setIdentity(
          String value) {
        copyOnWrite();
        instance.setIdentity(value);
        return this;
      }
      /**
       * <code>optional string identity = 3;</code>
       * @return This builder for chaining.
       */
      public Builder clearIdentity() {
        copyOnWrite();
        instance.clearIdentity();
        return this;
      }
      /**
       * <code>optional string identity = 3;</code>
       * @param value The bytes for identity to set.
       * @return This builder for chaining.
       */
      public Builder setIdentityBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setIdentityBytes(value);
        return this;
      }

      /**
       * <code>optional .google.protobuf.Timestamp time = 4;</code>
       */
      @java.lang.Override
      public boolean hasTime() {
        return instance.hasTime();
      }
      /**
       * <code>optional .google.protobuf.Timestamp time = 4;</code>
       * @return The time.
       */
      @java.lang.Override
      public com.google.protobuf.Timestamp getTime() {
        return instance.getTime();
      }
      /**
       * <code>optional .google.protobuf.Timestamp time = 4;</code>
       */
      public Builder setTime(com.google.protobuf.Timestamp value) {
        copyOnWrite();
        instance.setTime(value);
        return this;
        }
      /**
       * <code>optional .google.protobuf.Timestamp time = 4;</code>
       */
      public Builder setTime(
          com.google.protobuf.Timestamp.Builder builderForValue) {
        copyOnWrite();
        instance.setTime(builderForValue.build());
        return this;
      }
      /**
       * <code>optional .google.protobuf.Timestamp time = 4;</code>
       */
      public Builder mergeTime(com.google.protobuf.Timestamp value) {
        copyOnWrite();
        instance.mergeTime(value);
        return this;
      }
      /**
       * <code>optional .google.protobuf.Timestamp time = 4;</code>
       */
      public Builder clearTime() { copyOnWrite();
        instance.clearTime();
        return this;
      }

      /**
       * <code>optional .LibraryInfo library = 5;</code>
       */
      @java.lang.Override
      public boolean hasLibrary() {
        return instance.hasLibrary();
      }
      /**
       * <code>optional .LibraryInfo library = 5;</code>
       * @return The library.
       */
      @java.lang.Override
      public CommonProtos.LibraryInfo getLibrary() {
        return instance.getLibrary();
      }
      /**
       * <code>optional .LibraryInfo library = 5;</code>
       */
      public Builder setLibrary(CommonProtos.LibraryInfo value) {
        copyOnWrite();
        instance.setLibrary(value);
        return this;
        }
      /**
       * <code>optional .LibraryInfo library = 5;</code>
       */
      public Builder setLibrary(
          CommonProtos.LibraryInfo.Builder builderForValue) {
        copyOnWrite();
        instance.setLibrary(builderForValue.build());
        return this;
      }
      /**
       * <code>optional .LibraryInfo library = 5;</code>
       */
      public Builder mergeLibrary(CommonProtos.LibraryInfo value) {
        copyOnWrite();
        instance.mergeLibrary(value);
        return this;
      }
      /**
       * <code>optional .LibraryInfo library = 5;</code>
       */
      public Builder clearLibrary() { copyOnWrite();
        instance.clearLibrary();
        return this;
      }

      // @@protoc_insertion_point(builder_scope:UserIdentification)
    }
    @java.lang.Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new UserIdentification();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
            "envId_",
            "userId_",
            "identity_",
            "time_",
            "library_",
          };
          String info =
              "\u0000\u0005\u0000\u0000\u0001\u0005\u0005\u0000\u0000\u0000\u0001\u0208\u0002\u0208" +
              "\u0003\u0208\u0004\t\u0005\t";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<IdentifyProtos.UserIdentification> parser = PARSER;
          if (parser == null) {
            synchronized (IdentifyProtos.UserIdentification.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<IdentifyProtos.UserIdentification>(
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


    // @@protoc_insertion_point(class_scope:UserIdentification)
    private static final IdentifyProtos.UserIdentification DEFAULT_INSTANCE;
    static {
      UserIdentification defaultInstance = new UserIdentification();
      // New instances are implicitly immutable so no need to make
      // immutable.
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        UserIdentification.class, defaultInstance);
    }

    public static IdentifyProtos.UserIdentification getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<IdentifyProtos.UserIdentification> PARSER;

    public static com.google.protobuf.Parser<IdentifyProtos.UserIdentification> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }


  public interface UserIdentificationOrBuilder extends
      // @@protoc_insertion_point(interface_extends:UserIdentification)
      com.google.protobuf.MessageLiteOrBuilder {

    /**
     * <code>optional string env_id = 1;</code>
     * @return The envId.
     */
    String getEnvId();
    /**
     * <code>optional string env_id = 1;</code>
     * @return The bytes for envId.
     */
    com.google.protobuf.ByteString
        getEnvIdBytes();

    /**
     * <code>optional string user_id = 2;</code>
     * @return The userId.
     */
    String getUserId();
    /**
     * <code>optional string user_id = 2;</code>
     * @return The bytes for userId.
     */
    com.google.protobuf.ByteString
        getUserIdBytes();

    /**
     * <code>optional string identity = 3;</code>
     * @return The identity.
     */
    String getIdentity();
    /**
     * <code>optional string identity = 3;</code>
     * @return The bytes for identity.
     */
    com.google.protobuf.ByteString
        getIdentityBytes();

    /**
     * <code>optional .google.protobuf.Timestamp time = 4;</code>
     */
    boolean hasTime();
    /**
     * <code>optional .google.protobuf.Timestamp time = 4;</code>
     * @return The time.
     */
    com.google.protobuf.Timestamp getTime();

    /**
     * <code>optional .LibraryInfo library = 5;</code>
     */
    boolean hasLibrary();
    /**
     * <code>optional .LibraryInfo library = 5;</code>
     * @return The library.
     */
    CommonProtos.LibraryInfo getLibrary();
  }
}
