package io.heap.core.common.proto;

public final class EnvironmentStateProtos {

    private EnvironmentStateProtos() {}

    public static void registerAllExtensions(com.google.protobuf.ExtensionRegistryLite registry) {}

    public static final class EnvironmentState
        extends com.google.protobuf.GeneratedMessageLite<
            EnvironmentState, EnvironmentState.Builder> implements
        EnvironmentStateOrBuilder {
        private EnvironmentState() {
            envId_ = "";
            userId_ = "";
            identity_ = "";
            properties_ =
                com.google.protobuf.MapFieldLite.emptyMapField();
        }

        private int bitField0_;
        public static final int ENV_ID_FIELD_NUMBER = 1;
        private String envId_;

        @Override
        public String getEnvId() {
            return envId_;
        }

        @Override
        public com.google.protobuf.ByteString getEnvIdBytes() {
            return com.google.protobuf.ByteString.copyFromUtf8(envId_);
        }

        private void setEnvId(String value) {
            value.getClass();
            envId_ = value;
        }

        private void clearEnvId() {
            envId_ = getDefaultInstance().getEnvId();
        }

        private void setEnvIdBytes(com.google.protobuf.ByteString value) {
            checkByteStringIsUtf8(value);
            envId_ = value.toStringUtf8();

        }

        public static final int USER_ID_FIELD_NUMBER = 2;
        private String userId_;

        @Override
        public boolean hasUserId() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        @Override
        public String getUserId() {
            return userId_;
        }

        @Override
        public com.google.protobuf.ByteString getUserIdBytes() {
            return com.google.protobuf.ByteString.copyFromUtf8(userId_);
        }

        private void setUserId(String value) {
            value.getClass();
            bitField0_ |= 0x00000001;
            userId_ = value;
        }

        private void clearUserId() {
            bitField0_ = (bitField0_ & ~0x00000001);
            userId_ = getDefaultInstance().getUserId();
        }

        private void setUserIdBytes(com.google.protobuf.ByteString value) {
            checkByteStringIsUtf8(value);
            userId_ = value.toStringUtf8();
            bitField0_ |= 0x00000001;
        }

        public static final int IDENTITY_FIELD_NUMBER = 3;
        private String identity_;

        @Override
        public boolean hasIdentity() {
            return ((bitField0_ & 0x00000002) != 0);
        }

        @Override
        public String getIdentity() {
            return identity_;
        }

        @Override
        public com.google.protobuf.ByteString getIdentityBytes() {
            return com.google.protobuf.ByteString.copyFromUtf8(identity_);
        }

        private void setIdentity(String value) {
            value.getClass();
            bitField0_ |= 0x00000002;
            identity_ = value;
        }

        private void clearIdentity() {
            bitField0_ = (bitField0_ & ~0x00000002);
            identity_ = getDefaultInstance().getIdentity();
        }

        private void setIdentityBytes(com.google.protobuf.ByteString value) {
            checkByteStringIsUtf8(value);
            identity_ = value.toStringUtf8();
            bitField0_ |= 0x00000002;
        }

        public static final int PROPERTIES_FIELD_NUMBER = 4;

        private static final class PropertiesDefaultEntryHolder {
            static final com.google.protobuf.MapEntryLite<String, String> defaultEntry =
                com.google.protobuf.MapEntryLite
                    .<String, String>newDefaultInstance(
                            com.google.protobuf.WireFormat.FieldType.STRING,
                            "",
                            com.google.protobuf.WireFormat.FieldType.STRING,
                            "");
        }

        private com.google.protobuf.MapFieldLite<String, String>
                properties_;
        private com.google.protobuf.MapFieldLite<String, String>
                internalGetProperties() {
            return properties_;
        }
        private com.google.protobuf.MapFieldLite<String, String>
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

        @Deprecated
        @Override
        public java.util.Map<String, String> getProperties() {
            return getPropertiesMap();
        }

        @Override
        public java.util.Map<String, String> getPropertiesMap() {
            return java.util.Collections.unmodifiableMap(
                    internalGetProperties());
        }

        @Override
        public String getPropertiesOrDefault(
                String key, String defaultValue
        ) {
            key.getClass();
            java.util.Map<String, String> map =
                    internalGetProperties();
            return map.containsKey(key) ? map.get(key) : defaultValue;
        }

        @Override
        public String getPropertiesOrThrow(
                String key) {
            key.getClass();
            java.util.Map<String, String> map =
                    internalGetProperties();
            if (!map.containsKey(key)) {
                throw new IllegalArgumentException();
            }
            return map.get(key);
        }

        private java.util.Map<String, String>
                getMutablePropertiesMap() {
            return internalGetMutableProperties();
        }

        public static final int ACTIVE_SESSION_FIELD_NUMBER = 5;
        private CommonProtos.SessionInfo activeSession_;

        @Override
        public boolean hasActiveSession() {
            return ((bitField0_ & 0x00000004) != 0);
        }

        @Override
        public CommonProtos.SessionInfo getActiveSession() {
            return activeSession_ == null ? CommonProtos.SessionInfo.getDefaultInstance() : activeSession_;
        }

        private void setActiveSession(CommonProtos.SessionInfo value) {
            value.getClass();
            activeSession_ = value;
            bitField0_ |= 0x00000004;
        }

        private void mergeActiveSession(CommonProtos.SessionInfo value) {
            value.getClass();
            if (activeSession_ != null && activeSession_ != CommonProtos.SessionInfo.getDefaultInstance()) {
                activeSession_ =
                    CommonProtos.SessionInfo.newBuilder(activeSession_).mergeFrom(value).buildPartial();
            } else {
                activeSession_ = value;
            }
            bitField0_ |= 0x00000004;
        }

        private void clearActiveSession() {
            activeSession_ = null;
            bitField0_ = (bitField0_ & ~0x00000004);
        }

        public static final int SESSION_EXPIRATION_DATE_FIELD_NUMBER = 6;
        private long sessionExpirationDate_;

        @Override
        public boolean hasSessionExpirationDate() {
            return ((bitField0_ & 0x00000008) != 0);
        }

        @Override
        public long getSessionExpirationDate() {
            return sessionExpirationDate_;
        }

        private void setSessionExpirationDate(long value) {
            bitField0_ |= 0x00000008;
            sessionExpirationDate_ = value;
        }

        private void clearSessionExpirationDate() {
            bitField0_ = (bitField0_ & ~0x00000008);
            sessionExpirationDate_ = 0L;
        }

        public static final int LAST_OBSERVED_VERSION_FIELD_NUMBER = 7;
        private CommonProtos.ApplicationInfo lastObservedVersion_;

        @Override
        public boolean hasLastObservedVersion() {
            return ((bitField0_ & 0x00000010) != 0);
        }

        @Override
        public CommonProtos.ApplicationInfo getLastObservedVersion() {
            return lastObservedVersion_ == null ? CommonProtos.ApplicationInfo.getDefaultInstance() : lastObservedVersion_;
        }

        private void setLastObservedVersion(CommonProtos.ApplicationInfo value) {
            value.getClass();
            lastObservedVersion_ = value;
            bitField0_ |= 0x00000010;
        }

        private void mergeLastObservedVersion(CommonProtos.ApplicationInfo value) {
            value.getClass();
            if (lastObservedVersion_ != null && lastObservedVersion_ != CommonProtos.ApplicationInfo.getDefaultInstance()) {
                lastObservedVersion_ =
                    CommonProtos.ApplicationInfo.newBuilder(lastObservedVersion_).mergeFrom(value).buildPartial();
            } else {
                lastObservedVersion_ = value;
            }
            bitField0_ |= 0x00000010;
        }

        private void clearLastObservedVersion() {
            lastObservedVersion_ = null;
            bitField0_ = (bitField0_ & ~0x00000010);
        }

        public static final int ACTIVE_UNATTRIBUTED_PAGEVIEW_FIELD_NUMBER = 8;
        private CommonProtos.PageviewInfo activeUnattributedPageview_;

        @Override
        public boolean hasActiveUnattributedPageview() {
            return ((bitField0_ & 0x00000020) != 0);
        }

        @Override
        public CommonProtos.PageviewInfo getActiveUnattributedPageview() {
            return activeUnattributedPageview_ == null ? CommonProtos.PageviewInfo.getDefaultInstance() : activeUnattributedPageview_;
        }

        private void setActiveUnattributedPageview(CommonProtos.PageviewInfo value) {
            value.getClass();
            activeUnattributedPageview_ = value;
            bitField0_ |= 0x00000020;
        }

        private void mergeActiveUnattributedPageview(CommonProtos.PageviewInfo value) {
            value.getClass();
            if (activeUnattributedPageview_ != null && activeUnattributedPageview_ != CommonProtos.PageviewInfo.getDefaultInstance()) {
                activeUnattributedPageview_ =
                    CommonProtos.PageviewInfo.newBuilder(activeUnattributedPageview_).mergeFrom(value).buildPartial();
            } else {
                activeUnattributedPageview_ = value;
            }
            bitField0_ |= 0x00000020;
        }

        private void clearActiveUnattributedPageview() {
            activeUnattributedPageview_ = null;
            bitField0_ = (bitField0_ & ~0x00000020);
        }

        public static EnvironmentState parseFrom(
                java.nio.ByteBuffer data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }
        public static EnvironmentState parseFrom(
                java.nio.ByteBuffer data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static EnvironmentState parseFrom(
                com.google.protobuf.ByteString data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }
        public static EnvironmentState parseFrom(
                com.google.protobuf.ByteString data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static EnvironmentState parseFrom(byte[] data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }
        public static EnvironmentState parseFrom(
                byte[] data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static EnvironmentState parseFrom(java.io.InputStream input)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }
        public static EnvironmentState parseFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static EnvironmentState parseDelimitedFrom(java.io.InputStream input)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }
        public static EnvironmentState parseDelimitedFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static EnvironmentState parseFrom(
                com.google.protobuf.CodedInputStream input)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }
        public static EnvironmentState parseFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(EnvironmentState prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static final class Builder extends
                com.google.protobuf.GeneratedMessageLite.Builder<
                    EnvironmentState, Builder> implements
                EnvironmentStateOrBuilder {
            // Construct using EnvironmentState.newBuilder()
            private Builder() {
                super(DEFAULT_INSTANCE);
            }

            @Override
            public String getEnvId() {
                return instance.getEnvId();
            }
            @Override
            public com.google.protobuf.ByteString
                    getEnvIdBytes() {
                return instance.getEnvIdBytes();
            }
            public Builder setEnvId(
                    String value) {
                copyOnWrite();
                instance.setEnvId(value);
                return this;
            }
            public Builder clearEnvId() {
                copyOnWrite();
                instance.clearEnvId();
                return this;
            }
            public Builder setEnvIdBytes(
                    com.google.protobuf.ByteString value) {
                copyOnWrite();
                instance.setEnvIdBytes(value);
                return this;
            }

            @Override
            public boolean hasUserId() {
                return instance.hasUserId();
            }
            @Override
            public String getUserId() {
                return instance.getUserId();
            }
            @Override
            public com.google.protobuf.ByteString
                    getUserIdBytes() {
                return instance.getUserIdBytes();
            }
            public Builder setUserId(
                    String value) {
                copyOnWrite();
                instance.setUserId(value);
                return this;
            }
            public Builder clearUserId() {
                copyOnWrite();
                instance.clearUserId();
                return this;
            }
            public Builder setUserIdBytes(
                    com.google.protobuf.ByteString value) {
                copyOnWrite();
                instance.setUserIdBytes(value);
                return this;
            }

            @Override
            public boolean hasIdentity() {
                return instance.hasIdentity();
            }
            @Override
            public String getIdentity() {
                return instance.getIdentity();
            }
            @Override
            public com.google.protobuf.ByteString
                    getIdentityBytes() {
                return instance.getIdentityBytes();
            }
            public Builder setIdentity(
                    String value) {
                copyOnWrite();
                instance.setIdentity(value);
                return this;
            }
            public Builder clearIdentity() {
                copyOnWrite();
                instance.clearIdentity();
                return this;
            }
            public Builder setIdentityBytes(
                    com.google.protobuf.ByteString value) {
                copyOnWrite();
                instance.setIdentityBytes(value);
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
            @Deprecated
            @Override
            public java.util.Map<String, String> getProperties() {
                return getPropertiesMap();
            }
            @Override
            public java.util.Map<String, String> getPropertiesMap() {
                return java.util.Collections.unmodifiableMap(
                        instance.getPropertiesMap());
            }
            @Override
            public String getPropertiesOrDefault(
                    String key,
                    String defaultValue) {
                key.getClass();
                java.util.Map<String, String> map =
                        instance.getPropertiesMap();
                return map.containsKey(key) ? map.get(key) : defaultValue;
            }
            @Override
            public String getPropertiesOrThrow(
                    String key) {
                key.getClass();
                java.util.Map<String, String> map =
                        instance.getPropertiesMap();
                if (!map.containsKey(key)) {
                    throw new IllegalArgumentException();
                }
                return map.get(key);
            }

            public Builder putProperties(
                    String key,
                    String value) {
                key.getClass();
                value.getClass();
                copyOnWrite();
                instance.getMutablePropertiesMap()
                        .put(key, value);
                return this;
            }
            public Builder putAllProperties(
                    java.util.Map<String, String> values) {
                copyOnWrite();
                instance.getMutablePropertiesMap().putAll(values);
                return this;
            }

            @Override
            public boolean hasActiveSession() {
                return instance.hasActiveSession();
            }
            @Override
            public CommonProtos.SessionInfo getActiveSession() {
                return instance.getActiveSession();
            }
            public Builder setActiveSession(CommonProtos.SessionInfo value) {
                copyOnWrite();
                instance.setActiveSession(value);
                return this;
            }
            public Builder setActiveSession(
                CommonProtos.SessionInfo.Builder builderForValue) {
                copyOnWrite();
                instance.setActiveSession(builderForValue.build());
                return this;
            }
            public Builder mergeActiveSession(CommonProtos.SessionInfo value) {
                copyOnWrite();
                instance.mergeActiveSession(value);
                return this;
            }
            public Builder clearActiveSession() {
                copyOnWrite();
                instance.clearActiveSession();
                return this;
            }

            @Override
            public boolean hasSessionExpirationDate() {
                return instance.hasSessionExpirationDate();
            }
            @Override
            public long getSessionExpirationDate() {
                return instance.getSessionExpirationDate();
            }
            public Builder setSessionExpirationDate(long value) {
                copyOnWrite();
                instance.setSessionExpirationDate(value);
                return this;
            }
            public Builder clearSessionExpirationDate() {
                copyOnWrite();
                instance.clearSessionExpirationDate();
                return this;
            }

            @Override
            public boolean hasLastObservedVersion() {
                return instance.hasLastObservedVersion();
            }
            @Override
            public CommonProtos.ApplicationInfo getLastObservedVersion() {
                return instance.getLastObservedVersion();
            }
            public Builder setLastObservedVersion(CommonProtos.ApplicationInfo value) {
                copyOnWrite();
                instance.setLastObservedVersion(value);
                return this;
            }
            public Builder setLastObservedVersion(
                CommonProtos.ApplicationInfo.Builder builderForValue) {
                copyOnWrite();
                instance.setLastObservedVersion(builderForValue.build());
                return this;
            }
            public Builder mergeLastObservedVersion(CommonProtos.ApplicationInfo value) {
                copyOnWrite();
                instance.mergeLastObservedVersion(value);
                return this;
            }
            public Builder clearLastObservedVersion() {
                copyOnWrite();
                instance.clearLastObservedVersion();
                return this;
            }

            @Override
            public boolean hasActiveUnattributedPageview() {
                return instance.hasActiveUnattributedPageview();
            }
            @Override
            public CommonProtos.PageviewInfo getActiveUnattributedPageview() {
                return instance.getActiveUnattributedPageview();
            }
            public Builder setActiveUnattributedPageview(CommonProtos.PageviewInfo value) {
                copyOnWrite();
                instance.setActiveUnattributedPageview(value);
                return this;
            }
            public Builder setActiveUnattributedPageview(
                CommonProtos.PageviewInfo.Builder builderForValue) {
                copyOnWrite();
                instance.setActiveUnattributedPageview(builderForValue.build());
                return this;
            }
            public Builder mergeActiveUnattributedPageview(CommonProtos.PageviewInfo value) {
                copyOnWrite();
                instance.mergeActiveUnattributedPageview(value);
                return this;
            }
            public Builder clearActiveUnattributedPageview() {
                copyOnWrite();
                instance.clearActiveUnattributedPageview();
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
                    return new EnvironmentState();
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[] {
                        "bitField0_",
                        "envId_",
                        "userId_",
                        "identity_",
                        "properties_",
                        PropertiesDefaultEntryHolder.defaultEntry,
                        "activeSession_",
                        "sessionExpirationDate_",
                        "lastObservedVersion_",
                        "activeUnattributedPageview_",
                    };
                    // Field layout descriptor read by the protobuf lite runtime.
                    String info =
                        "\u0000\b\u0000\u0001\u0001\b\b\u0001\u0000\u0000\u0001\u0208\u0002"
                        + "\u1208\u0000\u0003\u1208\u0001\u00042\u0005\u1009\u0002\u0006\u1002"
                        + "\u0003\u0007\u1009\u0004\b\u1009\u0005";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    com.google.protobuf.Parser<EnvironmentState> parser = PARSER;
                    if (parser == null) {
                        synchronized (EnvironmentState.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                    new DefaultInstanceBasedParser<EnvironmentState>(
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


        private static final EnvironmentState DEFAULT_INSTANCE;
        static {
            EnvironmentState defaultInstance = new EnvironmentState();
            DEFAULT_INSTANCE = defaultInstance;
            com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
                EnvironmentState.class, defaultInstance);
        }

        public static EnvironmentState getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile com.google.protobuf.Parser<EnvironmentState> PARSER;

        public static com.google.protobuf.Parser<EnvironmentState> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public interface EnvironmentStateOrBuilder extends
        com.google.protobuf.MessageLiteOrBuilder {

        String getEnvId();
        com.google.protobuf.ByteString
                getEnvIdBytes();

        boolean hasUserId();
        String getUserId();
        com.google.protobuf.ByteString
                getUserIdBytes();

        boolean hasIdentity();
        String getIdentity();
        com.google.protobuf.ByteString
                getIdentityBytes();

        int getPropertiesCount();
        boolean containsProperties(
                String key);
        @Deprecated
        java.util.Map<String, String>
                getProperties();
        java.util.Map<String, String>
                getPropertiesMap();
        String getPropertiesOrDefault(
                String key,
                String defaultValue);
        String getPropertiesOrThrow(
                String key);

        boolean hasActiveSession();
        CommonProtos.SessionInfo getActiveSession();

        boolean hasSessionExpirationDate();
        long getSessionExpirationDate();

        boolean hasLastObservedVersion();
        CommonProtos.ApplicationInfo getLastObservedVersion();

        boolean hasActiveUnattributedPageview();
        CommonProtos.PageviewInfo getActiveUnattributedPageview();
    }
}
