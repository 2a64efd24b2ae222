/*
 * Builds and holds the protobuf schema for the lorvera.agent.v1 package: one file descriptor, plus
 * a descriptor and a reflection accessor table for each message type. Loading the class runs two
 * static blocks in order. The first checks that the protobuf runtime is compatible. The second
 * parses the serialized schema into a FileDescriptor, picks each message descriptor out of it by
 * position, and pairs each one with its camel-case field names. The fields are package-private and
 * are only populated once class initialization finishes. The extension-registration methods leave
 * any registry unchanged.
 */
package com.lorvera.platform.grpc;

import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.RuntimeVersion;

/**
 * Has only static members, and the private constructor means no instance can exist.
 */
public final class AgentProto {
  private AgentProto() {}
  static {
    // Compares the runtime against the 4.28.3 triple recorded here for the public domain and
    // throws if they are incompatible. A throw here aborts class initialization, so every later
    // use of this class in the same JVM fails.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 28,
      /* patch= */ 3,
      /* suffix= */ "",
      AgentProto.class.getName());
  }
  /**
   * The body is empty, so calling this with any registry adds nothing to it.
   */
  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }

  /**
   * Casting to the Lite type makes the call resolve to the other overload. Without the cast, this
   * method would call itself forever.
   */
  public static void registerAllExtensions(
      ExtensionRegistry registry) {
    registerAllExtensions(
        (ExtensionRegistryLite) registry);
  }
  /**
   * Top-level message at index 0 in the parsed file, assigned in the second static block.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lorvera_agent_v1_AgentUp_descriptor;
  /**
   * Connects the descriptor's fields to reflective accessors by name, so each name listed below
   * must match a field or oneof in declaration order.
   */
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_lorvera_agent_v1_AgentUp_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lorvera_agent_v1_Register_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_lorvera_agent_v1_Register_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lorvera_agent_v1_Heartbeat_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_lorvera_agent_v1_Heartbeat_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lorvera_agent_v1_CommandStatus_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_lorvera_agent_v1_CommandStatus_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lorvera_agent_v1_ServerDown_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_lorvera_agent_v1_ServerDown_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lorvera_agent_v1_Keepalive_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_lorvera_agent_v1_Keepalive_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lorvera_agent_v1_Registered_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_lorvera_agent_v1_Registered_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lorvera_agent_v1_Execute_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_lorvera_agent_v1_Execute_fieldAccessorTable;
  /**
   * Descriptor of the entry type nested inside Execute that backs its params map, with one key and
   * one value field.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lorvera_agent_v1_Execute_ParamsEntry_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_lorvera_agent_v1_Execute_ParamsEntry_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lorvera_agent_v1_Revoke_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_lorvera_agent_v1_Revoke_fieldAccessorTable;
  /**
   * The connection message. Its accessor table lists 17 field names.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lorvera_agent_v1_ClusterConnection_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_lorvera_agent_v1_ClusterConnection_fieldAccessorTable;

  /**
   * Returns the same FileDescriptor every time. The static block below calls this only after
   * assigning it, because an earlier call would return null.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Assigned once, in the static block below, and never reassigned afterwards.
   */
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // The serialized file descriptor, split into string literals that are joined at compile time.
    // Its escape sequences stand for raw bytes, so edits to the text would corrupt the parse.
    String[] descriptorData = {
      "\n\013agent.proto\022\020lorvera.agent.v1\"\246\001\n\007Agen" +
      "tUp\022.\n\010register\030\001 \001(\0132\032.lorvera.agent.v1" +
      ".RegisterH\000\0220\n\theartbeat\030\002 \001(\0132\033.lorvera" +
      ".agent.v1.HeartbeatH\000\0221\n\006status\030\003 \001(\0132\037." +
      "lorvera.agent.v1.CommandStatusH\000B\006\n\004kind" +
      "\"7\n\010Register\022\024\n\014access_token\030\001 \001(\t\022\025\n\rag" +
      "ent_version\030\002 \001(\t\"%\n\tHeartbeat\022\030\n\020sent_a" +
      "t_epoch_ms\030\001 \001(\003\"\260\001\n\rCommandStatus\022\022\n\nre" +
      "quest_id\030\001 \001(\t\0224\n\005state\030\002 \001(\0162%.lorvera." +
      "agent.v1.CommandStatus.State\022\r\n\005error\030\003 " +
      "\001(\t\"F\n\005State\022\025\n\021STATE_UNSPECIFIED\020\000\022\013\n\007S" +
      "TARTED\020\001\022\r\n\tCOMPLETED\020\002\022\n\n\006FAILED\020\003\"\324\001\n\n" +
      "ServerDown\0222\n\nregistered\030\001 \001(\0132\034.lorvera" +
      ".agent.v1.RegisteredH\000\022,\n\007execute\030\002 \001(\0132" +
      "\031.lorvera.agent.v1.ExecuteH\000\022*\n\006revoke\030\003" +
      " \001(\0132\030.lorvera.agent.v1.RevokeH\000\0220\n\tkeep" +
      "alive\030\004 \001(\0132\033.lorvera.agent.v1.Keepalive" +
      "H\000B\006\n\004kind\"%\n\tKeepalive\022\030\n\020sent_at_epoch" +
      "_ms\030\001 \001(\003\"/\n\nRegistered\022\017\n\007user_id\030\001 \001(\t" +
      "\022\020\n\010username\030\002 \001(\t\"\357\001\n\007Execute\022\022\n\nreques" +
      "t_id\030\001 \001(\t\022\017\n\007user_id\030\002 \001(\t\022 \n\002op\030\003 \001(\0162" +
      "\024.lorvera.agent.v1.Op\0227\n\nconnection\030\004 \001(" +
      "\0132#.lorvera.agent.v1.ClusterConnection\0225" +
      "\n\006params\030\005 \003(\0132%.lorvera.agent.v1.Execut" +
      "e.ParamsEntry\032-\n\013ParamsEntry\022\013\n\003key\030\001 \001(" +
      "\t\022\r\n\005value\030\002 \001(\t:\0028\001\"\032\n\006Revoke\022\020\n\010grant_" +
      "id\030\001 \001(\t\"\275\003\n\021ClusterConnection\022\n\n\002id\030\001 \001" +
      "(\t\022\014\n\004name\030\002 \001(\t\022\031\n\021bootstrap_servers\030\003 " +
      "\001(\t\022\031\n\021security_protocol\030\004 \001(\t\022\026\n\016sasl_m" +
      "echanism\030\005 \001(\t\022\025\n\rsasl_username\030\006 \001(\t\022\025\n" +
      "\rsasl_password\030\007 \001(\t\022\034\n\024oauth_token_endp" +
      "oint\030\010 \001(\t\022\027\n\017oauth_client_id\030\t \001(\t\022\033\n\023o" +
      "auth_client_secret\030\n \001(\t\022\023\n\013oauth_scope\030" +
      "\013 \001(\t\022\037\n\027ssl_truststore_location\030\014 \001(\t\022\037" +
      "\n\027ssl_truststore_password\030\r \001(\t\022\035\n\025ssl_k" +
      "eystore_location\030\016 \001(\t\022\035\n\025ssl_keystore_p" +
      "assword\030\017 \001(\t\022\030\n\020ssl_key_password\030\020 \001(\t\022" +
      "\017\n\007jmx_url\030\021 \001(\t*\320\002\n\002Op\022\022\n\016OP_UNSPECIFIE" +
      "D\020\000\022\023\n\017TEST_CONNECTION\020\001\022\017\n\013LIST_TOPICS\020" +
      "\002\022\022\n\016DESCRIBE_TOPIC\020\003\022\020\n\014CREATE_TOPIC\020\004\022" +
      "\020\n\014DELETE_TOPIC\020\005\022\027\n\023UPDATE_TOPIC_CONFIG" +
      "\020\006\022\022\n\016ADD_PARTITIONS\020\007\022\017\n\013CLONE_TOPIC\020\010\022" +
      "\020\n\014RENAME_TOPIC\020\t\022\023\n\017BROWSE_MESSAGES\020\n\022\031" +
      "\n\025STREAM_MESSAGES_START\020\013\022\030\n\024STREAM_MESS" +
      "AGES_STOP\020\014\022\023\n\017PRODUCE_MESSAGE\020\r\022\024\n\020CLUS" +
      "TER_OVERVIEW\020\016\022\023\n\017CLUSTER_METRICS\020\017B)\n\031c" +
      "om.lorvera.platform.grpcB\nAgentProtoP\001b\006" +
      "proto3"
    };
    // Parses the strings into a FileDescriptor. The empty array means the schema is resolved
    // without depending on any other descriptor file.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
        });
    // Each index passed to get must follow the order in which the messages appear in the
    // serialized schema. Shifting one index would attach the wrong descriptor to every table that
    // comes after it.
    internal_static_lorvera_agent_v1_AgentUp_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // Lists the three field names first and then the oneof name Kind. The table matches fields and
    // oneofs to these names by position.
    internal_static_lorvera_agent_v1_AgentUp_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lorvera_agent_v1_AgentUp_descriptor,
        new String[] { "Register", "Heartbeat", "Status", "Kind", });
    // Index 1 of the top-level messages. Its table names two string-backed accessors.
    internal_static_lorvera_agent_v1_Register_descriptor =
      getDescriptor().getMessageTypes().get(1);
    internal_static_lorvera_agent_v1_Register_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lorvera_agent_v1_Register_descriptor,
        new String[] { "AccessToken", "AgentVersion", });
    // Heartbeat and Keepalive each have a single field with the same name, SentAtEpochMs, but they
    // are separate message types at indices 2 and 5.
    internal_static_lorvera_agent_v1_Heartbeat_descriptor =
      getDescriptor().getMessageTypes().get(2);
    internal_static_lorvera_agent_v1_Heartbeat_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lorvera_agent_v1_Heartbeat_descriptor,
        new String[] { "SentAtEpochMs", });
    // The table names RequestId, State and Error in that order. State is the nested enum field.
    internal_static_lorvera_agent_v1_CommandStatus_descriptor =
      getDescriptor().getMessageTypes().get(3);
    internal_static_lorvera_agent_v1_CommandStatus_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lorvera_agent_v1_CommandStatus_descriptor,
        new String[] { "RequestId", "State", "Error", });
    internal_static_lorvera_agent_v1_ServerDown_descriptor =
      getDescriptor().getMessageTypes().get(4);
    // Four field names followed by the oneof name Kind, which is the same layout AgentUp uses for
    // its three fields.
    internal_static_lorvera_agent_v1_ServerDown_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lorvera_agent_v1_ServerDown_descriptor,
        new String[] { "Registered", "Execute", "Revoke", "Keepalive", "Kind", });
    internal_static_lorvera_agent_v1_Keepalive_descriptor =
      getDescriptor().getMessageTypes().get(5);
    internal_static_lorvera_agent_v1_Keepalive_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lorvera_agent_v1_Keepalive_descriptor,
        new String[] { "SentAtEpochMs", });
    // Index 6 comes after Keepalive at 5, following the order of the serialized schema.
    internal_static_lorvera_agent_v1_Registered_descriptor =
      getDescriptor().getMessageTypes().get(6);
    internal_static_lorvera_agent_v1_Registered_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lorvera_agent_v1_Registered_descriptor,
        new String[] { "UserId", "Username", });
    // Execute sits at index 7. The Params name in its table refers to the map field whose entries
    // use the nested type set up next.
    internal_static_lorvera_agent_v1_Execute_descriptor =
      getDescriptor().getMessageTypes().get(7);
    internal_static_lorvera_agent_v1_Execute_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lorvera_agent_v1_Execute_descriptor,
        new String[] { "RequestId", "UserId", "Op", "Connection", "Params", });
    // Taken from Execute's nested types rather than the top-level list, so it does not use up a
    // top-level index. That is why Revoke is index 8, directly after Execute at 7.
    internal_static_lorvera_agent_v1_Execute_ParamsEntry_descriptor =
      internal_static_lorvera_agent_v1_Execute_descriptor.getNestedTypes().get(0);
    // Key and Value are the two fields of each map entry, in declaration order.
    internal_static_lorvera_agent_v1_Execute_ParamsEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lorvera_agent_v1_Execute_ParamsEntry_descriptor,
        new String[] { "Key", "Value", });
    // Index 8. A single GrantId name goes into the accessor table.
    internal_static_lorvera_agent_v1_Revoke_descriptor =
      getDescriptor().getMessageTypes().get(8);
    internal_static_lorvera_agent_v1_Revoke_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lorvera_agent_v1_Revoke_descriptor,
        new String[] { "GrantId", });
    // Index 9 is the last top-level message read here. The count of get calls therefore matches
    // ten top-level messages.
    internal_static_lorvera_agent_v1_ClusterConnection_descriptor =
      getDescriptor().getMessageTypes().get(9);
    // There are 17 names, one for each field of the connection message, in declaration order from
    // Id to JmxUrl.
    internal_static_lorvera_agent_v1_ClusterConnection_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lorvera_agent_v1_ClusterConnection_descriptor,
        new String[] { "Id", "Name", "BootstrapServers", "SecurityProtocol", "SaslMechanism", "SaslUsername", "SaslPassword", "OauthTokenEndpoint", "OauthClientId", "OauthClientSecret", "OauthScope", "SslTruststoreLocation", "SslTruststorePassword", "SslKeystoreLocation", "SslKeystorePassword", "SslKeyPassword", "JmxUrl", });
    // Runs last, after every descriptor and table has been assigned. It resolves the feature
    // settings for the whole file and makes them immutable, so later reads see one fixed set.
    descriptor.resolveAllFeaturesImmutable();
  }

}
