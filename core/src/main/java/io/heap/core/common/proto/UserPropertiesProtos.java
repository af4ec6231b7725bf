package io.heap.core.common.proto;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class UserPropertiesProtos {
  private UserPropertiesProtos() {}
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }
  public interface UserPropertiesOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {

    /**
     * <code>string env_id = 1;</code>
     * @return The envId.
     */
    String getEnvId();
    /**
     * <code>string env_id = 1;</code>
     * @return The bytes for envId.
     */
    com.google.protobuf.ByteString
        getEnvIdBytes();

    /**
     * <code>string user_id = 2;</code>
     * @return The userId.
     */
    String getUserId();
    /**
     * <code>string user_id = 2;</code>
     * @return The bytes for userId.
     */
    com.google.protobuf.ByteString
        getUserIdBytes();

    int getPropertiesCount();
    boolean containsProperties(
        String key);
    /**
     * Use {@link #getPropertiesMap()} instead.
     */
    @Deprecated
    java.util.Map<String, CommonProtos.Value>
    getProperties();
    java.util.Map<String, CommonProtos.Value>
    getPropertiesMap();

    CommonProtos.Value getPropertiesOrDefault(
        String key,
        CommonProtos.Value defaultValue);

    CommonProtos.Value getPropertiesOrThrow(
        String key);

    /**
     * @return Whether the initialDevice field is set.
     */
    boolean hasInitialDevice();
    /**
     * @return The initialDevice.
     */
    CommonProtos.DeviceInfo getInitialDevice();

    /**
     * @return Whether the initialApplication field is set.
     */
    boolean hasInitialApplication();
    /**
     * @return The initialApplication.
     */
    CommonProtos.ApplicationInfo getInitialApplication();

    /**
     * @return Whether the library field is set.
     */
    boolean hasLibrary();
    /**
     * @return The library.
     */
    CommonProtos.LibraryInfo getLibrary();

    /**
     * @return Whether the initialSessionInfo field is set.
     */
    boolean hasInitialSessionInfo();
    /**
     * @return The initialSessionInfo.
     */
    CommonProtos.SessionInfo getInitialSessionInfo();

    /**
     * <code>string session_replay = 8;</code>
     * @return The sessionReplay.
     */
    String getSessionReplay();
    /**
     * <code>string session_replay = 8;</code>
     * @return The bytes for sessionReplay.
     */
    com.google.protobuf.ByteString
        getSessionReplayBytes();

    /**
     * <code>string time_override = 9;</code>
     * @return The timeOverride.
     */
    String getTimeOverride();
    /**
     * <code>string time_override = 9;</code>
     * @return The bytes for timeOverride.
     */
    com.google.protobuf.ByteString
        getTimeOverrideBytes();

    /**
     * <code>string ip_override = 10;</code>
     * @return The ipOverride.
     */
    String getIpOverride();
    /**
     * <code>string ip_override = 10;</code>
     * @return The bytes for ipOverride.
     */
    com.google.protobuf.ByteString
        getIpOverrideBytes();
  }
  public  static final class UserProperties extends
      com.google.protobuf.GeneratedMessageLite<
          UserProperties, UserProperties.Builder> implements
      UserPropertiesOrBuilder {
    private UserProperties() {
      envId_ = "";
      userId_ = "";
      properties_ = com.google.protobuf.MapFieldLite.emptyMapField();
      sessionReplay_ = "";
      timeOverride_ = "";
      ipOverride_ = "";
    }
    private int bitField0_;
    public static final int ENV_ID_FIELD_NUMBER = 1;
    private String envId_;
    /**
     * <code>string env_id = 1;</code>
     * @return The envId.
     */
    @Override
    public String getEnvId() {
      return envId_;
    }
    /**
     * <code>string env_id = 1;</code>
     * @return The bytes for envId.
     */
    @Override
    public com.google.protobuf.ByteString
        getEnvIdBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(envId_);
    }
    /**
     * <code>string env_id = 1;</code>
     * @param value The envId to set.
     */
    private void setEnvId(
        String value) {
      value.getClass();
    
      envId_ = value;
    }
    /**
     * <code>string env_id = 1;</code>
     */
    private void clearEnvId() {
      
      envId_ = getDefaultInstance().getEnvId();
    }
    /**
     * <code>string env_id = 1;</code>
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
     * <code>string user_id = 2;</code>
     * @return The userId.
     */
    @Override
    public String getUserId() {
      return userId_;
    }
    /**
     * <code>string user_id = 2;</code>
     * @return The bytes for userId.
     */
    @Override
    public com.google.protobuf.ByteString
        getUserIdBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(userId_);
    }
    /**
     * <code>string user_id = 2;</code>
     * @param value The userId to set.
     */
    private void setUserId(
        String value) {
      value.getClass();
    
      userId_ = value;
    }
    /**
     * <code>string user_id = 2;</code>
     */
    private void clearUserId() {
      
      userId_ = getDefaultInstance().getUserId();
    }
    /**
     * <code>string user_id = 2;</code>
     * @param value The bytes for userId to set.
     */
    private void setUserIdBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      userId_ = value.toStringUtf8();
      
    }

    public static final int PROPERTIES_FIELD_NUMBER = 3;
    private static final class PropertiesDefaultEntryHolder {
      static final com.google.protobuf.MapEntryLite<
          String, CommonProtos.Value> defaultEntry =
              com.google.protobuf.MapEntryLite
              .<String, CommonProtos.Value>newDefaultInstance(
                  com.google.protobuf.WireFormat.FieldType.STRING,
                  "",
                  com.google.protobuf.WireFormat.FieldType.MESSAGE,
                  CommonProtos.Value.getDefaultInstance());
    }
    private com.google.protobuf.MapFieldLite<
        String, CommonProtos.Value> properties_;
    private com.google.protobuf.MapFieldLite<String, CommonProtos.Value>
    internalGetProperties() {
      return properties_;
    }
    private com.google.protobuf.MapFieldLite<String, CommonProtos.Value>
    internalGetMutableProperties() {
      if (!properties_.isMutable()) {
        properties_ = properties_.mutableCopy();
      }
      return properties_;
    }

    @Override
    public int getPropertiesCount() {
      return internalGetProperties().size();
    }
    @Override
    public boolean containsProperties(
        String key) {
      key.getClass();
      return internalGetProperties().containsKey(key);
    }
    /**
     * Use {@link #getPropertiesMap()} instead.
     */
    @Override
    @Deprecated
    public java.util.Map<String, CommonProtos.Value> getProperties() {
      return getPropertiesMap();
    }
    @Override
    public java.util.Map<String, CommonProtos.Value> getPropertiesMap() {
      return java.util.Collections.unmodifiableMap(
          internalGetProperties());
    }
    @Override
    public CommonProtos.Value getPropertiesOrDefault(
        String key,
        CommonProtos.Value defaultValue) {
      key.getClass();
      java.util.Map<String, CommonProtos.Value> map =
          internalGetProperties();
      return map.containsKey(key) ? map.get(key) : defaultValue;
    }
    @Override
    public CommonProtos.Value getPropertiesOrThrow(
        String key) {
      key.getClass();
      java.util.Map<String, CommonProtos.Value> map =
          internalGetProperties();
      if (!map.containsKey(key)) {
        throw new IllegalArgumentException();
      }
      return map.get(key);
    }

    private java.util.Map<String, CommonProtos.Value>
    getMutablePropertiesMap() {
      return internalGetMutableProperties();
    }

    public static final int INITIAL_DEVICE_FIELD_NUMBER = 4;
    private CommonProtos.DeviceInfo initialDevice_;
    @Override
    public boolean hasInitialDevice() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    @Override
    public CommonProtos.DeviceInfo getInitialDevice() {
      return initialDevice_ == null ? CommonProtos.DeviceInfo.getDefaultInstance() : initialDevice_;
    }
    private void setInitialDevice(CommonProtos.DeviceInfo value) {
      value.getClass();
  initialDevice_ = value;
      bitField0_ |= 0x00000001;
      }
    private void mergeInitialDevice(CommonProtos.DeviceInfo value) {
      value.getClass();
  if (initialDevice_ != null &&
          initialDevice_ != CommonProtos.DeviceInfo.getDefaultInstance()) {
        initialDevice_ =
          CommonProtos.DeviceInfo.newBuilder(initialDevice_).mergeFrom(value).buildPartial();
      } else {
        initialDevice_ = value;
      }
      bitField0_ |= 0x00000001;
    }
    private void clearInitialDevice() {  initialDevice_ = null;
      bitField0_ = (bitField0_ & ~0x00000001);
    }

    public static final int INITIAL_APPLICATION_FIELD_NUMBER = 5;
    private CommonProtos.ApplicationInfo initialApplication_;
    @Override
    public boolean hasInitialApplication() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    @Override
    public CommonProtos.ApplicationInfo getInitialApplication() {
      return initialApplication_ == null ? CommonProtos.ApplicationInfo.getDefaultInstance() : initialApplication_;
    }
    private void setInitialApplication(CommonProtos.ApplicationInfo value) {
      value.getClass();
  initialApplication_ = value;
      bitField0_ |= 0x00000002;
      }
    private void mergeInitialApplication(CommonProtos.ApplicationInfo value) {
      value.getClass();
  if (initialApplication_ != null &&
          initialApplication_ != CommonProtos.ApplicationInfo.getDefaultInstance()) {
        initialApplication_ =
          CommonProtos.ApplicationInfo.newBuilder(initialApplication_).mergeFrom(value).buildPartial();
      } else {
        initialApplication_ = value;
      }
      bitField0_ |= 0x00000002;
    }
    private void clearInitialApplication() {  initialApplication_ = null;
      bitField0_ = (bitField0_ & ~0x00000002);
    }

    public static final int LIBRARY_FIELD_NUMBER = 6;
    private CommonProtos.LibraryInfo library_;
    @Override
    public boolean hasLibrary() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    @Override
    public CommonProtos.LibraryInfo getLibrary() {
      return library_ == null ? CommonProtos.LibraryInfo.getDefaultInstance() : library_;
    }
    private void setLibrary(CommonProtos.LibraryInfo value) {
      value.getClass();
  library_ = value;
      bitField0_ |= 0x00000004;
      }
    private void mergeLibrary(CommonProtos.LibraryInfo value) {
      value.getClass();
  if (library_ != null &&
          library_ != CommonProtos.LibraryInfo.getDefaultInstance()) {
        library_ =
          CommonProtos.LibraryInfo.newBuilder(library_).mergeFrom(value).buildPartial();
      } else {
        library_ = value;
      }
      bitField0_ |= 0x00000004;
    }
    private void clearLibrary() {  library_ = null;
      bitField0_ = (bitField0_ & ~0x00000004);
    }

    public static final int INITIAL_SESSION_INFO_FIELD_NUMBER = 7;
    private CommonProtos.SessionInfo initialSessionInfo_;
    @Override
    public boolean hasInitialSessionInfo() {
      return ((bitField0_ & 0x00000008) != 0);
    }
    @Override
    public CommonProtos.SessionInfo getInitialSessionInfo() {
      return initialSessionInfo_ == null ? CommonProtos.SessionInfo.getDefaultInstance() : initialSessionInfo_;
    }
    private void setInitialSessionInfo(CommonProtos.SessionInfo value) {
      value.getClass();
  initialSessionInfo_ = value;
      bitField0_ |= 0x00000008;
      }
    private void mergeInitialSessionInfo(CommonProtos.SessionInfo value) {
      value.getClass();
  if (initialSessionInfo_ != null &&
          initialSessionInfo_ != CommonProtos.SessionInfo.getDefaultInstance()) {
        initialSessionInfo_ =
          CommonProtos.SessionInfo.newBuilder(initialSessionInfo_).mergeFrom(value).buildPartial();
      } else {
        initialSessionInfo_ = value;
      }
      bitField0_ |= 0x00000008;
    }
    private void clearInitialSessionInfo() {  initialSessionInfo_ = null;
      bitField0_ = (bitField0_ & ~0x00000008);
    }

    public static final int SESSION_REPLAY_FIELD_NUMBER = 8;
    private String sessionReplay_;
    /**
     * <code>string session_replay = 8;</code>
     * @return The sessionReplay.
     */
    @Override
    public String getSessionReplay() {
      return sessionReplay_;
    }
    /**
     * <code>string session_replay = 8;</code>
     * @return The bytes for sessionReplay.
     */
    @Override
    public com.google.protobuf.ByteString
        getSessionReplayBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(sessionReplay_);
    }
    /**
     * <code>string session_replay = 8;</code>
     * @param value The sessionReplay to set.
     */
    private void setSessionReplay(
        String value) {
      value.getClass();
    
      sessionReplay_ = value;
    }
    /**
     * <code>string session_replay = 8;</code>
     */
    private void clearSessionReplay() {
      
      sessionReplay_ = getDefaultInstance().getSessionReplay();
    }
    /**
     * <code>string session_replay = 8;</code>
     * @param value The bytes for sessionReplay to set.
     */
    private void setSessionReplayBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      sessionReplay_ = value.toStringUtf8();
      
    }

    public static final int TIME_OVERRIDE_FIELD_NUMBER = 9;
    private String timeOverride_;
    /**
     * <code>string time_override = 9;</code>
     * @return The timeOverride.
     */
    @Override
    public String getTimeOverride() {
      return timeOverride_;
    }
    /**
     * <code>string time_override = 9;</code>
     * @return The bytes for timeOverride.
     */
    @Override
    public com.google.protobuf.ByteString
        getTimeOverrideBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(timeOverride_);
    }
    /**
     * <code>string time_override = 9;</code>
     * @param value The timeOverride to set.
     */
    private void setTimeOverride(
        String value) {
      value.getClass();
    
      timeOverride_ = value;
    }
    /**
     * <code>string time_override = 9;</code>
     */
    private void clearTimeOverride() {
      
      timeOverride_ = getDefaultInstance().getTimeOverride();
    }
    /**
     * <code>string time_override = 9;</code>
     * @param value The bytes for timeOverride to set.
     */
    private void setTimeOverrideBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      timeOverride_ = value.toStringUtf8();
      
    }

    public static final int IP_OVERRIDE_FIELD_NUMBER = 10;
    private String ipOverride_;
    /**
     * <code>string ip_override = 10;</code>
     * @return The ipOverride.
     */
    @Override
    public String getIpOverride() {
      return ipOverride_;
    }
    /**
     * <code>string ip_override = 10;</code>
     * @return The bytes for ipOverride.
     */
    @Override
    public com.google.protobuf.ByteString
        getIpOverrideBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(ipOverride_);
    }
    /**
     * <code>string ip_override = 10;</code>
     * @param value The ipOverride to set.
     */
    private void setIpOverride(
        String value) {
      value.getClass();
    
      ipOverride_ = value;
    }
    /**
     * <code>string ip_override = 10;</code>
     */
    private void clearIpOverride() {
      
      ipOverride_ = getDefaultInstance().getIpOverride();
    }
    /**
     * <code>string ip_override = 10;</code>
     * @param value The bytes for ipOverride to set.
     */
    private void setIpOverrideBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      ipOverride_ = value.toStringUtf8();
      
    }

    public static UserProperties parseFrom(
        ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static UserProperties parseFrom(
        ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static UserProperties parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static UserProperties parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static UserProperties parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static UserProperties parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static UserProperties parseFrom(InputStream input)
        throws IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static UserProperties parseFrom(
        InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static UserProperties parseDelimitedFrom(InputStream input)
        throws IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static UserProperties parseDelimitedFrom(
        InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static UserProperties parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static UserProperties parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(UserProperties prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          UserProperties, Builder> implements
        UserPropertiesOrBuilder {
      // Construct using io.heap.core.common.proto.UserPropertiesProtos.UserProperties.newBuilder()
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      /**
       * <code>string env_id = 1;</code>
       * @return The envId.
       */
      @Override
      public String getEnvId() {
        return instance.getEnvId();
      }
      /**
       * <code>string env_id = 1;</code>
       * @return The bytes for envId.
       */
      @Override
      public com.google.protobuf.ByteString
          getEnvIdBytes() {
        return instance.getEnvIdBytes();
      }
      /**
       * <code>string env_id = 1;</code>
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
       * <code>string env_id = 1;</code>
       * @return This builder for chaining.
       */
      public Builder clearEnvId() {
        copyOnWrite();
        instance.clearEnvId();
        return this;
      }
      /**
       * <code>string env_id = 1;</code>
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
       * <code>string user_id = 2;</code>
       * @return The userId.
       */
      @Override
      public String getUserId() {
        return instance.getUserId();
      }
      /**
       * <code>string user_id = 2;</code>
       * @return The bytes for userId.
       */
      @Override
      public com.google.protobuf.ByteString
          getUserIdBytes() {
        return instance.getUserIdBytes();
      }
      /**
       * <code>string user_id = 2;</code>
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
       * <code>string user_id = 2;</code>
       * @return This builder for chaining.
       */
      public Builder clearUserId() {
        copyOnWrite();
        instance.clearUserId();
        return this;
      }
      /**
       * <code>string user_id = 2;</code>
       * @param value The bytes for userId to set.
       * @return This builder for chaining.
       */
      public Builder setUserIdBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setUserIdBytes(value);
        return this;
      }


      @Override
      public int getPropertiesCount() {
        return instance.getPropertiesMap().size();
      }
      @Override
      public boolean containsProperties(
          String key) {
        key.getClass();
        return instance.getPropertiesMap().containsKey(key);
      }

      public Builder clearProperties() {
        copyOnWrite();
        instance.getMutablePropertiesMap().clear();
        return this;
      }

      public Builder removeProperties(
          String key) {
        key.getClass();
        copyOnWrite();
        instance.getMutablePropertiesMap().remove(key);
        return this;
      }
      /**
       * Use {@link #getPropertiesMap()} instead.
       */
      @Override
      @Deprecated
      public java.util.Map<String, CommonProtos.Value> getProperties() {
        return getPropertiesMap();
      }
      @Override
      public java.util.Map<String, CommonProtos.Value> getPropertiesMap() {
        return java.util.Collections.unmodifiableMap(
            instance.getPropertiesMap());
      }
      @Override

      public CommonProtos.Value getPropertiesOrDefault(
          String key,
          CommonProtos.Value defaultValue) {
        key.getClass();
        java.util.Map<String, CommonProtos.Value> map =
            instance.getPropertiesMap();
        return map.containsKey(key) ? map.get(key) : defaultValue;
      }
      @Override
      public CommonProtos.Value getPropertiesOrThrow(
          String key) {
        key.getClass();
        java.util.Map<String, CommonProtos.Value> map =
            instance.getPropertiesMap();
        if (!map.containsKey(key)) {
          throw new IllegalArgumentException();
        }
        return map.get(key);
      }

      public Builder putProperties(
          String key,
          CommonProtos.Value value) {
        key.getClass();
        value.getClass();
        copyOnWrite();
        instance.getMutablePropertiesMap()
            .put(key, value);
        return this;
      }

      public Builder putAllProperties(
          java.util.Map<String, CommonProtos.Value> values) {
        copyOnWrite();
        instance.getMutablePropertiesMap().putAll(values);
        return this;
      }

      @Override
      public boolean hasInitialDevice() {
        return instance.hasInitialDevice();
      }
      @Override
      public CommonProtos.DeviceInfo getInitialDevice() {
        return instance.getInitialDevice();
      }
      public Builder setInitialDevice(CommonProtos.DeviceInfo value) {
        copyOnWrite();
        instance.setInitialDevice(value);
        return this;
        }
      public Builder setInitialDevice(
          CommonProtos.DeviceInfo.Builder builderForValue) {
        copyOnWrite();
        instance.setInitialDevice(builderForValue.build());
        return this;
      }
      public Builder mergeInitialDevice(CommonProtos.DeviceInfo value) {
        copyOnWrite();
        instance.mergeInitialDevice(value);
        return this;
      }
      public Builder clearInitialDevice() {  copyOnWrite();
        instance.clearInitialDevice();
        return this;
      }

      @Override
      public boolean hasInitialApplication() {
        return instance.hasInitialApplication();
      }
      @Override
      public CommonProtos.ApplicationInfo getInitialApplication() {
        return instance.getInitialApplication();
      }
      public Builder setInitialApplication(CommonProtos.ApplicationInfo value) {
        copyOnWrite();
        instance.setInitialApplication(value);
        return this;
        }
      public Builder setInitialApplication(
          CommonProtos.ApplicationInfo.Builder builderForValue) {
        copyOnWrite();
        instance.setInitialApplication(builderForValue.build());
        return this;
      }
      public Builder mergeInitialApplication(CommonProtos.ApplicationInfo value) {
        copyOnWrite();
        instance.mergeInitialApplication(value);
        return this;
      }
      public Builder clearInitialApplication() {  copyOnWrite();
        instance.clearInitialApplication();
        return this;
      }

      @Override
      public boolean hasLibrary() {
        return instance.hasLibrary();
      }
      @Override
      public CommonProtos.LibraryInfo getLibrary() {
        return instance.getLibrary();
      }
      public Builder setLibrary(CommonProtos.LibraryInfo value) {
        copyOnWrite();
        instance.setLibrary(value);
        return this;
        }
      public Builder setLibrary(
          CommonProtos.LibraryInfo.Builder builderForValue) {
        copyOnWrite();
        instance.setLibrary(builderForValue.build());
        return this;
      }
      public Builder mergeLibrary(CommonProtos.LibraryInfo value) {
        copyOnWrite();
        instance.mergeLibrary(value);
        return this;
      }
      public Builder clearLibrary() {  copyOnWrite();
        instance.clearLibrary();
        return this;
      }

      @Override
      public boolean hasInitialSessionInfo() {
        return instance.hasInitialSessionInfo();
      }
      @Override
      public CommonProtos.SessionInfo getInitialSessionInfo() {
        return instance.getInitialSessionInfo();
      }
      public Builder setInitialSessionInfo(CommonProtos.SessionInfo value) {
        copyOnWrite();
        instance.setInitialSessionInfo(value);
        return this;
        }
      public Builder setInitialSessionInfo(
          CommonProtos.SessionInfo.Builder builderForValue) {
        copyOnWrite();
        instance.setInitialSessionInfo(builderForValue.build());
        return this;
      }
      public Builder mergeInitialSessionInfo(CommonProtos.SessionInfo value) {
        copyOnWrite();
        instance.mergeInitialSessionInfo(value);
        return this;
      }
      public Builder clearInitialSessionInfo() {  copyOnWrite();
        instance.clearInitialSessionInfo();
        return this;
      }

      /**
       * <code>string session_replay = 8;</code>
       * @return The sessionReplay.
       */
      @Override
      public String getSessionReplay() {
        return instance.getSessionReplay();
      }
      /**
       * <code>string session_replay = 8;</code>
       * @return The bytes for sessionReplay.
       */
      @Override
      public com.google.protobuf.ByteString
          getSessionReplayBytes() {
        return instance.getSessionReplayBytes();
      }
      /**
       * <code>string session_replay = 8;</code>
       * @param value The sessionReplay to set.
       * @return This builder for chaining.
       */
      public Builder setSessionReplay(
          String value) {
        copyOnWrite();
        instance.setSessionReplay(value);
        return this;
      }
      /**
       * <code>string session_replay = 8;</code>
       * @return This builder for chaining.
       */
      public Builder clearSessionReplay() {
        copyOnWrite();
        instance.clearSessionReplay();
        return this;
      }
      /**
       * <code>string session_replay = 8;</code>
       * @param value The bytes for sessionReplay to set.
       * @return This builder for chaining.
       */
      public Builder setSessionReplayBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setSessionReplayBytes(value);
        return this;
      }

      /**
       * <code>string time_override = 9;</code>
       * @return The timeOverride.
       */
      @Override
      public String getTimeOverride() {
        return instance.getTimeOverride();
      }
      /**
       * <code>string time_override = 9;</code>
       * @return The bytes for timeOverride.
       */
      @Override
      public com.google.protobuf.ByteString
          getTimeOverrideBytes() {
        return instance.getTimeOverrideBytes();
      }
      /**
       * <code>string time_override = 9;</code>
       * @param value The timeOverride to set.
       * @return This builder for chaining.
       */
      public Builder setTimeOverride(
          String value) {
        copyOnWrite();
        instance.setTimeOverride(value);
        return this;
      }
      /**
       * <code>string time_override = 9;</code>
       * @return This builder for chaining.
       */
      public Builder clearTimeOverride() {
        copyOnWrite();
        instance.clearTimeOverride();
        return this;
      }
      /**
       * <code>string time_override = 9;</code>
       * @param value The bytes for timeOverride to set.
       * @return This builder for chaining.
       */
      public Builder setTimeOverrideBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setTimeOverrideBytes(value);
        return this;
      }

      /**
       * <code>string ip_override = 10;</code>
       * @return The ipOverride.
       */
      @Override
      public String getIpOverride() {
        return instance.getIpOverride();
      }
      /**
       * <code>string ip_override = 10;</code>
       * @return The bytes for ipOverride.
       */
      @Override
      public com.google.protobuf.ByteString
          getIpOverrideBytes() {
        return instance.getIpOverrideBytes();
      }
      /**
       * <code>string ip_override = 10;</code>
       * @param value The ipOverride to set.
       * @return This builder for chaining.
       */
      public Builder setIpOverride(
          String value) {
        copyOnWrite();
        instance.setIpOverride(value);
        return this;
      }
      /**
       * <code>string ip_override = 10;</code>
       * @return This builder for chaining.
       */
      public Builder clearIpOverride() {
        copyOnWrite();
        instance.clearIpOverride();
        return this;
      }
      /**
       * <code>string ip_override = 10;</code>
       * @param value The bytes for ipOverride to set.
       * @return This builder for chaining.
       */
      public Builder setIpOverrideBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setIpOverrideBytes(value);
        return this;
      }
    }
    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new UserProperties();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "bitField0_",
              "envId_",
              "userId_",
              "properties_",
              PropertiesDefaultEntryHolder.defaultEntry,
              "initialDevice_",
              "initialApplication_",
              "library_",
              "initialSessionInfo_",
              "sessionReplay_",
              "timeOverride_",
              "ipOverride_",
            };
            String info =
                "\u0000\n\u0000\u0001\u0001\n\n\u0001\u0000\u0000\u0001\u0208\u0002\u0208\u00032" +
                "\u0004\u1009\u0000\u0005\u1009\u0001\u0006\u1009\u0002\u0007\u1009\u0003\b\u0208\t\u0208" +
                "\n\u0208";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<UserProperties> parser = PARSER;
          if (parser == null) {
            synchronized (UserProperties.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<UserProperties>(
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


    private static final UserProperties DEFAULT_INSTANCE;
    static {
      UserProperties defaultInstance = new UserProperties();
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        UserProperties.class, defaultInstance);
    }

    public static UserProperties getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<UserProperties> PARSER;

    public static com.google.protobuf.Parser<UserProperties> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface PostMobileAddUserPropertiesRequestOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {

    /**
     * @return Whether the userProperties field is set.
     */
    boolean hasUserProperties();
    /**
     * @return The userProperties.
     */
    UserProperties getUserProperties();
  }
  public  static final class PostMobileAddUserPropertiesRequest extends
      com.google.protobuf.GeneratedMessageLite<
          PostMobileAddUserPropertiesRequest, PostMobileAddUserPropertiesRequest.Builder> implements
      PostMobileAddUserPropertiesRequestOrBuilder {
    private PostMobileAddUserPropertiesRequest() {
    }
    private int bitField0_;
    public static final int USER_PROPERTIES_FIELD_NUMBER = 1;
    private UserProperties userProperties_;
    @Override
    public boolean hasUserProperties() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    @Override
    public UserProperties getUserProperties() {
      return userProperties_ == null ? UserProperties.getDefaultInstance() : userProperties_;
    }
    private void setUserProperties(UserProperties value) {
      value.getClass();
  userProperties_ = value;
      bitField0_ |= 0x00000001;
      }
    private void mergeUserProperties(UserProperties value) {
      value.getClass();
  if (userProperties_ != null &&
          userProperties_ != UserProperties.getDefaultInstance()) {
        userProperties_ =
          UserProperties.newBuilder(userProperties_).mergeFrom(value).buildPartial();
      } else {
        userProperties_ = value;
      }
      bitField0_ |= 0x00000001;
    }
    private void clearUserProperties() {  userProperties_ = null;
      bitField0_ = (bitField0_ & ~0x00000001);
    }

    public static PostMobileAddUserPropertiesRequest parseFrom(
        ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static PostMobileAddUserPropertiesRequest parseFrom(
        ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static PostMobileAddUserPropertiesRequest parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static PostMobileAddUserPropertiesRequest parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static PostMobileAddUserPropertiesRequest parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static PostMobileAddUserPropertiesRequest parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static PostMobileAddUserPropertiesRequest parseFrom(InputStream input)
        throws IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static PostMobileAddUserPropertiesRequest parseFrom(
        InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static PostMobileAddUserPropertiesRequest parseDelimitedFrom(InputStream input)
        throws IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static PostMobileAddUserPropertiesRequest parseDelimitedFrom(
        InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static PostMobileAddUserPropertiesRequest parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static PostMobileAddUserPropertiesRequest parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(PostMobileAddUserPropertiesRequest prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          PostMobileAddUserPropertiesRequest, Builder> implements
        PostMobileAddUserPropertiesRequestOrBuilder {
      // Construct using io.heap.core.common.proto.UserPropertiesProtos.PostMobileAddUserPropertiesRequest.newBuilder()
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      @Override
      public boolean hasUserProperties() {
        return instance.hasUserProperties();
      }
      @Override
      public UserProperties getUserProperties() {
        return instance.getUserProperties();
      }
      public Builder setUserProperties(UserProperties value) {
        copyOnWrite();
        instance.setUserProperties(value);
        return this;
        }
      public Builder setUserProperties(
          UserProperties.Builder builderForValue) {
        copyOnWrite();
        instance.setUserProperties(builderForValue.build());
        return this;
      }
      public Builder mergeUserProperties(UserProperties value) {
        copyOnWrite();
        instance.mergeUserProperties(value);
        return this;
      }
      public Builder clearUserProperties() {  copyOnWrite();
        instance.clearUserProperties();
        return this;
      }
    }
    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new PostMobileAddUserPropertiesRequest();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "bitField0_",
              "userProperties_",
            };
            String info =
                "\u0000\u0001\u0000\u0001\u0001\u0001\u0001\u0000\u0000\u0000\u0001\u1009\u0000";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<PostMobileAddUserPropertiesRequest> parser = PARSER;
          if (parser == null) {
            synchronized (PostMobileAddUserPropertiesRequest.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<PostMobileAddUserPropertiesRequest>(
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


    private static final PostMobileAddUserPropertiesRequest DEFAULT_INSTANCE;
    static {
      PostMobileAddUserPropertiesRequest defaultInstance = new PostMobileAddUserPropertiesRequest();
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        PostMobileAddUserPropertiesRequest.class, defaultInstance);
    }

    public static PostMobileAddUserPropertiesRequest getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<PostMobileAddUserPropertiesRequest> PARSER;

    public static com.google.protobuf.Parser<PostMobileAddUserPropertiesRequest> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface PostMobileAddUserPropertiesResponseOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {

    /**
     * <code>string status = 2;</code>
     * @return The status.
     */
    String getStatus();
    /**
     * <code>string status = 2;</code>
     * @return The bytes for status.
     */
    com.google.protobuf.ByteString
        getStatusBytes();
  }
  public  static final class PostMobileAddUserPropertiesResponse extends
      com.google.protobuf.GeneratedMessageLite<
          PostMobileAddUserPropertiesResponse, PostMobileAddUserPropertiesResponse.Builder> implements
      PostMobileAddUserPropertiesResponseOrBuilder {
    private PostMobileAddUserPropertiesResponse() {
      status_ = "";
    }
    public static final int STATUS_FIELD_NUMBER = 2;
    private String status_;
    /**
     * <code>string status = 2;</code>
     * @return The status.
     */
    @Override
    public String getStatus() {
      return status_;
    }
    /**
     * <code>string status = 2;</code>
     * @return The bytes for status.
     */
    @Override
    public com.google.protobuf.ByteString
        getStatusBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(status_);
    }
    /**
     * <code>string status = 2;</code>
     * @param value The status to set.
     */
    private void setStatus(
        String value) {
      value.getClass();
    
      status_ = value;
    }
    /**
     * <code>string status = 2;</code>
     */
    private void clearStatus() {
      
      status_ = getDefaultInstance().getStatus();
    }
    /**
     * <code>string status = 2;</code>
     * @param value The bytes for status to set.
     */
    private void setStatusBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      status_ = value.toStringUtf8();
      
    }

    public static PostMobileAddUserPropertiesResponse parseFrom(
        ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static PostMobileAddUserPropertiesResponse parseFrom(
        ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static PostMobileAddUserPropertiesResponse parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static PostMobileAddUserPropertiesResponse parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static PostMobileAddUserPropertiesResponse parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static PostMobileAddUserPropertiesResponse parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static PostMobileAddUserPropertiesResponse parseFrom(InputStream input)
        throws IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static PostMobileAddUserPropertiesResponse parseFrom(
        InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static PostMobileAddUserPropertiesResponse parseDelimitedFrom(InputStream input)
        throws IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static PostMobileAddUserPropertiesResponse parseDelimitedFrom(
        InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static PostMobileAddUserPropertiesResponse parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static PostMobileAddUserPropertiesResponse parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(PostMobileAddUserPropertiesResponse prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          PostMobileAddUserPropertiesResponse, Builder> implements
        PostMobileAddUserPropertiesResponseOrBuilder {
      // Construct using io.heap.core.common.proto.UserPropertiesProtos.PostMobileAddUserPropertiesResponse.newBuilder()
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      /**
       * <code>string status = 2;</code>
       * @return The status.
       */
      @Override
      public String getStatus() {
        return instance.getStatus();
      }
      /**
       * <code>string status = 2;</code>
       * @return The bytes for status.
       */
      @Override
      public com.google.protobuf.ByteString
          getStatusBytes() {
        return instance.getStatusBytes();
      }
      /**
       * <code>string status = 2;</code>
       * @param value The status to set.
       * @return This builder for chaining.
       */
      public Builder setStatus(
          String value) {
        copyOnWrite();
        instance.setStatus(value);
        return this;
      }
      /**
       * <code>string status = 2;</code>
       * @return This builder for chaining.
       */
      public Builder clearStatus() {
        copyOnWrite();
        instance.clearStatus();
        return this;
      }
      /**
       * <code>string status = 2;</code>
       * @param value The bytes for status to set.
       * @return This builder for chaining.
       */
      public Builder setStatusBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setStatusBytes(value);
        return this;
      }
    }
    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new PostMobileAddUserPropertiesResponse();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "status_",
            };
            String info =
                "\u0000\u0001\u0000\u0000\u0002\u0002\u0001\u0000\u0000\u0000\u0002\u0208";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<PostMobileAddUserPropertiesResponse> parser = PARSER;
          if (parser == null) {
            synchronized (PostMobileAddUserPropertiesResponse.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<PostMobileAddUserPropertiesResponse>(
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


    private static final PostMobileAddUserPropertiesResponse DEFAULT_INSTANCE;
    static {
      PostMobileAddUserPropertiesResponse defaultInstance = new PostMobileAddUserPropertiesResponse();
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        PostMobileAddUserPropertiesResponse.class, defaultInstance);
    }

    public static PostMobileAddUserPropertiesResponse getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<PostMobileAddUserPropertiesResponse> PARSER;

    public static com.google.protobuf.Parser<PostMobileAddUserPropertiesResponse> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }
}
