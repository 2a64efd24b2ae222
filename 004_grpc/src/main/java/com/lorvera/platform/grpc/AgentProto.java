package com.lorvera.platform.grpc;

import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.RuntimeVersion;

public final class AgentProto {
  private AgentProto() {}
  static {
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 28,
      /* patch= */ 3,
      /* suffix= */ "",
      AgentProto.class.getName());
  }
  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      ExtensionRegistry registry) {
    registerAllExtensions(
        (ExtensionRegistryLite) registry);
  }
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lorvera_agent_v1_AgentUp_descriptor;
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
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_lorvera_agent_v1_ClusterConnection_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_lorvera_agent_v1_ClusterConnection_fieldAccessorTable;

  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    String[] descriptorData = {
      "\n\013agent.proto\022\016kafui.agent.v1\"\240\001\n\007AgentU" +
      "p\022,\n\010register\030\001 \001(\0132\030.lorvera.agent.v1.Reg" +
      "isterH\000\022.\n\theartbeat\030\002 \001(\0132\031.lorvera.agent" +
      ".v1.HeartbeatH\000\022/\n\006status\030\003 \001(\0132\035.lorvera." +
      "agent.v1.CommandStatusH\000B\006\n\004kind\"7\n\010Regi" +
      "ster\022\024\n\faccess_token\030\001 \001(\t\022\025\n\ragent_vers" +
      "ion\030\002 \001(\t\"%\n\tHeartbeat\022\030\n\020sent_at_epoch_" +
      "ms\030\001 \001(\003\"\256\001\n\rCommandStatus\022\022\n\nrequest_id" +
      "\030\001 \001(\t\0222\n\005state\030\002 \001(\0162#.lorvera.agent.v1.Co" +
      "mmandStatus.State\022\r\n\005error\030\003 \001(\t\"F\n\005Stat" +
      "e\022\025\n\021STATE_UNSPECIFIED\020\000\022\013\n\007STARTED\020\001\022\r\n" +
      "\tCOMPLETED\020\002\022\n\n\006FAILED\020\003\"\314\001\n\nServerDown\022" +
      "0\n\nregistered\030\001 \001(\0132\032.lorvera.agent.v1.Reg" +
      "isteredH\000\022*\n\007execute\030\002 \001(\0132\027.lorvera.agent" +
      ".v1.ExecuteH\000\022(\n\006revoke\030\003 \001(\0132\026.lorvera.ag" +
      "ent.v1.RevokeH\000\022.\n\tkeepalive\030\004 \001(\0132\031.kaf" +
      "ui.agent.v1.KeepaliveH\000B\006\n\004kind\"%\n\tKeepa" +
      "live\022\030\n\020sent_at_epoch_ms\030\001 \001(\003\"/\n\nRegist" +
      "ered\022\017\n\007user_id\030\001 \001(\t\022\020\n\010username\030\002 \001(\t\"\351" +
      "\001\n\007Execute\022\022\n\nrequest_id\030\001 \001(\t\022\017\n\007user_i" +
      "d\030\002 \001(\t\022\036\n\002op\030\003 \001(\0162\022.lorvera.agent.v1.Op\022" +
      "5\n\nconnection\030\004 \001(\0132!.lorvera.agent.v1.Clu" +
      "sterConnection\0223\n\006params\030\005 \003(\0132#.lorvera.a" +
      "gent.v1.Execute.ParamsEntry\032-\n\013ParamsEnt" +
      "ry\022\013\n\003key\030\001 \001(\t\022\r\n\005value\030\002 \001(\t:\0028\001\"\032\n\006Re" +
      "voke\022\020\n\010grant_id\030\001 \001(\t\"\275\003\n\021ClusterConnec" +
      "tion\022\n\n\002id\030\001 \001(\t\022\014\n\004name\030\002 \001(\t\022\031\n\021bootst" +
      "rap_servers\030\003 \001(\t\022\031\n\021security_protocol\030\004" +
      " \001(\t\022\026\n\016sasl_mechanism\030\005 \001(\t\022\025\n\rsasl_use" +
      "rname\030\006 \001(\t\022\025\n\rsasl_password\030\007 \001(\t\022\034\n\024oa" +
      "uth_token_endpoint\030\010 \001(\t\022\027\n\017oauth_client" +
      "_id\030\t \001(\t\022\033\n\023oauth_client_secret\030\n \001(\t\022\023" +
      "\n\013oauth_scope\030\013 \001(\t\022\037\n\027ssl_truststore_lo" +
      "cation\030\014 \001(\t\022\037\n\027ssl_truststore_password\030" +
      "\r \001(\t\022\035\n\025ssl_keystore_location\030\016 \001(\t\022\035\n\025" +
      "ssl_keystore_password\030\017 \001(\t\022\030\n\020ssl_key_p" +
      "assword\030\020 \001(\t\022\017\n\007jmx_url\030\021 \001(\t*\320\002\n\002Op\022\022\n" +
      "\016OP_UNSPECIFIED\020\000\022\023\n\017TEST_CONNECTION\020\001\022\017" +
      "\n\013LIST_TOPICS\020\002\022\022\n\016DESCRIBE_TOPIC\020\003\022\020\n\014C" +
      "REATE_TOPIC\020\004\022\020\n\014DELETE_TOPIC\020\005\022\027\n\023UPDAT" +
      "E_TOPIC_CONFIG\020\006\022\022\n\016ADD_PARTITIONS\020\007\022\017\n\013" +
      "CLONE_TOPIC\020\010\022\020\n\014RENAME_TOPIC\020\t\022\023\n\017BROWS" +
      "E_MESSAGES\020\n\022\031\n\025STREAM_MESSAGES_START\020\013\022\030" +
      "\n\024STREAM_MESSAGES_STOP\020\f\022\023\n\017PRODUCE_MESSA" +
      "GE\020\r\022\024\n\020CLUSTER_OVERVIEW\020\016\022\023\n\017CLUSTER_MET" +
      "RICS\020\017B\'\n\027com.lorvera.platform.grpcB\nAgent" +
      "ProtoP\001b\006proto3"
    };
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
        });
    internal_static_lorvera_agent_v1_AgentUp_descriptor =
      getDescriptor().getMessageTypes().get(0);
    internal_static_lorvera_agent_v1_AgentUp_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lorvera_agent_v1_AgentUp_descriptor,
        new String[] { "Register", "Heartbeat", "Status", "Kind", });
    internal_static_lorvera_agent_v1_Register_descriptor =
      getDescriptor().getMessageTypes().get(1);
    internal_static_lorvera_agent_v1_Register_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lorvera_agent_v1_Register_descriptor,
        new String[] { "AccessToken", "AgentVersion", });
    internal_static_lorvera_agent_v1_Heartbeat_descriptor =
      getDescriptor().getMessageTypes().get(2);
    internal_static_lorvera_agent_v1_Heartbeat_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lorvera_agent_v1_Heartbeat_descriptor,
        new String[] { "SentAtEpochMs", });
    internal_static_lorvera_agent_v1_CommandStatus_descriptor =
      getDescriptor().getMessageTypes().get(3);
    internal_static_lorvera_agent_v1_CommandStatus_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lorvera_agent_v1_CommandStatus_descriptor,
        new String[] { "RequestId", "State", "Error", });
    internal_static_lorvera_agent_v1_ServerDown_descriptor =
      getDescriptor().getMessageTypes().get(4);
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
    internal_static_lorvera_agent_v1_Registered_descriptor =
      getDescriptor().getMessageTypes().get(6);
    internal_static_lorvera_agent_v1_Registered_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lorvera_agent_v1_Registered_descriptor,
        new String[] { "UserId", "Username", });
    internal_static_lorvera_agent_v1_Execute_descriptor =
      getDescriptor().getMessageTypes().get(7);
    internal_static_lorvera_agent_v1_Execute_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lorvera_agent_v1_Execute_descriptor,
        new String[] { "RequestId", "UserId", "Op", "Connection", "Params", });
    internal_static_lorvera_agent_v1_Execute_ParamsEntry_descriptor =
      internal_static_lorvera_agent_v1_Execute_descriptor.getNestedTypes().get(0);
    internal_static_lorvera_agent_v1_Execute_ParamsEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lorvera_agent_v1_Execute_ParamsEntry_descriptor,
        new String[] { "Key", "Value", });
    internal_static_lorvera_agent_v1_Revoke_descriptor =
      getDescriptor().getMessageTypes().get(8);
    internal_static_lorvera_agent_v1_Revoke_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lorvera_agent_v1_Revoke_descriptor,
        new String[] { "GrantId", });
    internal_static_lorvera_agent_v1_ClusterConnection_descriptor =
      getDescriptor().getMessageTypes().get(9);
    internal_static_lorvera_agent_v1_ClusterConnection_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_lorvera_agent_v1_ClusterConnection_descriptor,
        new String[] { "Id", "Name", "BootstrapServers", "SecurityProtocol", "SaslMechanism", "SaslUsername", "SaslPassword", "OauthTokenEndpoint", "OauthClientId", "OauthClientSecret", "OauthScope", "SslTruststoreLocation", "SslTruststorePassword", "SslKeystoreLocation", "SslKeystorePassword", "SslKeyPassword", "JmxUrl", });
    descriptor.resolveAllFeaturesImmutable();
  }

}
