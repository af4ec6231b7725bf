package io.heap.core.common.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MapEntryLite;
import com.google.protobuf.MapFieldLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;

public final class UserPropertiesProtos {
  private UserPropertiesProtos() {
  }

  public static void registerAllExtensions(ExtensionRegistryLite registry) {
  }

  public interface UserPropertiesOrBuilder extends MessageLiteOrBuilder {
    String getEnvId();

    ByteString getEnvIdBytes();

    String getUserId();

    ByteString getUserIdBytes();

    int getPropertiesCount();

    boolean containsProperties(String key);

    /**
     * Use {@link #getPropertiesMap()} instead.
     */
    @Deprecated
    Map<String, CommonProtos.Value> getProperties();

    Map<String, CommonProtos.Value> getPropertiesMap();

    CommonProtos.Value getPropertiesOrDefault(String key, CommonProtos.Value defaultValue);

    CommonProtos.Value getPropertiesOrThrow(String key);

    boolean hasInitialDevice();

    CommonProtos.DeviceInfo getInitialDevice();

    boolean hasInitialApplication();

    CommonProtos.ApplicationInfo getInitialApplication();

    boolean hasLibrary();

    CommonProtos.LibraryInfo getLibrary();
  }

  public static final class UserProperties extends GeneratedMessageLite<UserProperties, UserProperties.Builder> implements UserPropertiesOrBuilder {
    public static Parser<UserProperties> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }

    public static final int ENV_ID_FIELD_NUMBER = 1;
    private String envId_ = "";

    @Override
    public String getEnvId() {
      return this.envId_;
    }

    @Override
    public ByteString getEnvIdBytes() {
      return ByteString.copyFromUtf8(this.envId_);
    }

    private void setEnvId(String value) {
      value.getClass();
      this.envId_ = value;
    }

    private void clearEnvId() {
      this.envId_ = getDefaultInstance().getEnvId();
    }

    private void setEnvIdBytes(ByteString value) {
      checkByteStringIsUtf8(value);
      this.envId_ = value.toStringUtf8();
    }

    public static final int USER_ID_FIELD_NUMBER = 2;
    private String userId_ = "";

    @Override
    public String getUserId() {
      return this.userId_;
    }

    @Override
    public ByteString getUserIdBytes() {
      return ByteString.copyFromUtf8(this.userId_);
    }

    private void setUserId(String value) {
      value.getClass();
      this.userId_ = value;
    }

    private void clearUserId() {
      this.userId_ = getDefaultInstance().getUserId();
    }

    private void setUserIdBytes(ByteString value) {
      checkByteStringIsUtf8(value);
      this.userId_ = value.toStringUtf8();
    }

    public static final int PROPERTIES_FIELD_NUMBER = 3;

    private static final class PropertiesDefaultEntryHolder {
      static final MapEntryLite<String, CommonProtos.Value> defaultEntry = MapEntryLite.<String, CommonProtos.Value>newDefaultInstance(WireFormat.FieldType.STRING, "", WireFormat.FieldType.MESSAGE, CommonProtos.Value.getDefaultInstance());
    }

    private MapFieldLite<String, CommonProtos.Value> properties_ = MapFieldLite.emptyMapField();

    private MapFieldLite<String, CommonProtos.Value> internalGetProperties() {
      return this.properties_;
    }

    private MapFieldLite<String, CommonProtos.Value> internalGetMutableProperties() {
      if (!this.properties_.isMutable()) {
        this.properties_ = this.properties_.mutableCopy();
      }
      return this.properties_;
    }

    @Override
    public int getPropertiesCount() {
      return internalGetProperties().size();
    }

    @Override
    public boolean containsProperties(String key) {
      key.getClass();
      return internalGetProperties().containsKey(key);
    }

    @Deprecated
    public Map<String, CommonProtos.Value> getProperties() {
      return getPropertiesMap();
    }

    public Map<String, CommonProtos.Value> getPropertiesMap() {
      return Collections.unmodifiableMap(internalGetProperties());
    }

    public CommonProtos.Value getPropertiesOrDefault(String key, CommonProtos.Value defaultValue) {
      key.getClass();
      MapFieldLite<String, CommonProtos.Value> map = internalGetProperties();
      return map.containsKey(key) ? map.get(key) : defaultValue;
    }

    public CommonProtos.Value getPropertiesOrThrow(String key) {
      key.getClass();
      MapFieldLite<String, CommonProtos.Value> map = internalGetProperties();
      if (!map.containsKey(key)) {
        throw new IllegalArgumentException();
      }
      return map.get(key);
    }

    private Map<String, CommonProtos.Value> getMutablePropertiesMap() {
      return internalGetMutableProperties();
    }

    public static final int INITIAL_DEVICE_FIELD_NUMBER = 4;
    private CommonProtos.DeviceInfo initialDevice_;

    @Override
    public boolean hasInitialDevice() {
      return (this.initialDevice_ != null);
    }

    @Override
    public CommonProtos.DeviceInfo getInitialDevice() {
      return (this.initialDevice_ == null) ? CommonProtos.DeviceInfo.getDefaultInstance() : this.initialDevice_;
    }

    private void setInitialDevice(CommonProtos.DeviceInfo value) {
      value.getClass();
      this.initialDevice_ = value;
    }

    private void mergeInitialDevice(CommonProtos.DeviceInfo value) {
      value.getClass();
      if (this.initialDevice_ == null || this.initialDevice_ == CommonProtos.DeviceInfo.getDefaultInstance()) {
        this.initialDevice_ = value;
      } else {
        this.initialDevice_ = CommonProtos.DeviceInfo.newBuilder(this.initialDevice_).mergeFrom(value).buildPartial();
      }
    }

    private void clearInitialDevice() {
      this.initialDevice_ = null;
    }

    public static final int INITIAL_APPLICATION_FIELD_NUMBER = 5;
    private CommonProtos.ApplicationInfo initialApplication_;

    @Override
    public boolean hasInitialApplication() {
      return (this.initialApplication_ != null);
    }

    @Override
    public CommonProtos.ApplicationInfo getInitialApplication() {
      return (this.initialApplication_ == null) ? CommonProtos.ApplicationInfo.getDefaultInstance() : this.initialApplication_;
    }

    private void setInitialApplication(CommonProtos.ApplicationInfo value) {
      value.getClass();
      this.initialApplication_ = value;
    }

    private void mergeInitialApplication(CommonProtos.ApplicationInfo value) {
      value.getClass();
      if (this.initialApplication_ == null || this.initialApplication_ == CommonProtos.ApplicationInfo.getDefaultInstance()) {
        this.initialApplication_ = value;
      } else {
        this.initialApplication_ = CommonProtos.ApplicationInfo.newBuilder(this.initialApplication_).mergeFrom(value).buildPartial();
      }
    }

    private void clearInitialApplication() {
      this.initialApplication_ = null;
    }

    public static final int LIBRARY_FIELD_NUMBER = 6;
    private CommonProtos.LibraryInfo library_;

    @Override
    public boolean hasLibrary() {
      return (this.library_ != null);
    }

    @Override
    public CommonProtos.LibraryInfo getLibrary() {
      return (this.library_ == null) ? CommonProtos.LibraryInfo.getDefaultInstance() : this.library_;
    }

    private void setLibrary(CommonProtos.LibraryInfo value) {
      value.getClass();
      this.library_ = value;
    }

    private void mergeLibrary(CommonProtos.LibraryInfo value) {
      value.getClass();
      if (this.library_ == null || this.library_ == CommonProtos.LibraryInfo.getDefaultInstance()) {
        this.library_ = value;
      } else {
        this.library_ = CommonProtos.LibraryInfo.newBuilder(this.library_).mergeFrom(value).buildPartial();
      }
    }

    private void clearLibrary() {
      this.library_ = null;
    }

    public static UserProperties parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static UserProperties parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static UserProperties parseFrom(ByteString data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static UserProperties parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static UserProperties parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static UserProperties parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static UserProperties parseFrom(InputStream input) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static UserProperties parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static UserProperties parseDelimitedFrom(InputStream input) throws IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static UserProperties parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static UserProperties parseFrom(CodedInputStream input) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static UserProperties parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder)DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(UserProperties prototype) {
      return (Builder)DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<UserProperties, Builder> implements UserPropertiesProtos.UserPropertiesOrBuilder {
      private Builder() {
        super(UserProperties.DEFAULT_INSTANCE);
      }

      @Override
      public String getEnvId() {
        return instance.getEnvId();
      }

      @Override
      public ByteString getEnvIdBytes() {
        return instance.getEnvIdBytes();
      }

      public Builder setEnvId(String value) {
        copyOnWrite();
        instance.setEnvId(value);
        return this;
      }

      public Builder clearEnvId() {
        copyOnWrite();
        instance.clearEnvId();
        return this;
      }

      public Builder setEnvIdBytes(ByteString value) {
        copyOnWrite();
        instance.setEnvIdBytes(value);
        return this;
      }

      @Override
      public String getUserId() {
        return instance.getUserId();
      }

      @Override
      public ByteString getUserIdBytes() {
        return instance.getUserIdBytes();
      }

      public Builder setUserId(String value) {
        copyOnWrite();
        instance.setUserId(value);
        return this;
      }

      public Builder clearUserId() {
        copyOnWrite();
        instance.clearUserId();
        return this;
      }

      public Builder setUserIdBytes(ByteString value) {
        copyOnWrite();
        instance.setUserIdBytes(value);
        return this;
      }

      @Override
      public int getPropertiesCount() {
        return instance.getPropertiesMap().size();
      }

      @Override
      public boolean containsProperties(String key) {
        key.getClass();
        return instance.getPropertiesMap().containsKey(key);
      }

      public Builder clearProperties() {
        copyOnWrite();
        instance.getMutablePropertiesMap().clear();
        return this;
      }

      public Builder removeProperties(String key) {
        key.getClass();
        copyOnWrite();
        instance.getMutablePropertiesMap().remove(key);
        return this;
      }

      @Deprecated
      public Map<String, CommonProtos.Value> getProperties() {
        return getPropertiesMap();
      }

      public Map<String, CommonProtos.Value> getPropertiesMap() {
        return Collections.unmodifiableMap(instance.getPropertiesMap());
      }

      public CommonProtos.Value getPropertiesOrDefault(String key, CommonProtos.Value defaultValue) {
        key.getClass();
        Map<String, CommonProtos.Value> map = instance.getPropertiesMap();
        return map.containsKey(key) ? map.get(key) : defaultValue;
      }

      public CommonProtos.Value getPropertiesOrThrow(String key) {
        key.getClass();
        Map<String, CommonProtos.Value> map = instance.getPropertiesMap();
        if (!map.containsKey(key)) {
          throw new IllegalArgumentException();
        }
        return map.get(key);
      }

      public Builder putProperties(String key, CommonProtos.Value value) {
        key.getClass();
        value.getClass();
        copyOnWrite();
        instance.getMutablePropertiesMap().put(key, value);
        return this;
      }

      public Builder putAllProperties(Map<String, CommonProtos.Value> values) {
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

      public Builder setInitialDevice(CommonProtos.DeviceInfo.Builder builderForValue) {
        copyOnWrite();
        instance.setInitialDevice(builderForValue.build());
        return this;
      }

      public Builder mergeInitialDevice(CommonProtos.DeviceInfo value) {
        copyOnWrite();
        instance.mergeInitialDevice(value);
        return this;
      }

      public Builder clearInitialDevice() {
        copyOnWrite();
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

      public Builder setInitialApplication(CommonProtos.ApplicationInfo.Builder builderForValue) {
        copyOnWrite();
        instance.setInitialApplication(builderForValue.build());
        return this;
      }

      public Builder mergeInitialApplication(CommonProtos.ApplicationInfo value) {
        copyOnWrite();
        instance.mergeInitialApplication(value);
        return this;
      }

      public Builder clearInitialApplication() {
        copyOnWrite();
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

      public Builder setLibrary(CommonProtos.LibraryInfo.Builder builderForValue) {
        copyOnWrite();
        instance.setLibrary(builderForValue.build());
        return this;
      }

      public Builder mergeLibrary(CommonProtos.LibraryInfo value) {
        copyOnWrite();
        instance.mergeLibrary(value);
        return this;
      }

      public Builder clearLibrary() {
        copyOnWrite();
        instance.clearLibrary();
        return this;
      }
    }

    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE:
          return new UserProperties();
        case NEW_BUILDER:
          return new Builder();
        case BUILD_MESSAGE_INFO:
          // Field layout descriptor read by the protobuf lite runtime.
          Object[] objects = new Object[] { "envId_", "userId_", "properties_", PropertiesDefaultEntryHolder.defaultEntry, "initialDevice_", "initialApplication_", "library_" };
          String info = "\0\u0006\0\0\u0001\u0006\u0006\u0001\0\0\u0001\u0208\u0002\u0208\u00032\u0004\t\u0005\t\u0006\t";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        case GET_DEFAULT_INSTANCE:
          return DEFAULT_INSTANCE;
        case GET_PARSER:
          Parser<UserProperties> parser = PARSER;
          if (parser == null)
            synchronized (UserProperties.class) {
              parser = PARSER;
              if (parser == null) {
                parser = new GeneratedMessageLite.DefaultInstanceBasedParser<UserProperties>(DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          return parser;
        case GET_MEMOIZED_IS_INITIALIZED:
          return (byte) 1;
        case SET_MEMOIZED_IS_INITIALIZED:
          return null;
      }
      throw new UnsupportedOperationException();
    }

    private static final UserProperties DEFAULT_INSTANCE = new UserProperties();

    private static volatile Parser<UserProperties> PARSER;

    public static UserProperties getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    static {
      GeneratedMessageLite.registerDefaultInstance(UserProperties.class, DEFAULT_INSTANCE);
    }
  }
}
