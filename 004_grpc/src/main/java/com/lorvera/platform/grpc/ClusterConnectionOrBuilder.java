package com.lorvera.platform.grpc;

import com.google.protobuf.MessageOrBuilder;

public interface ClusterConnectionOrBuilder extends
    // @@protoc_insertion_point(interface_extends:lorvera.agent.v1.ClusterConnection)
    MessageOrBuilder {

  /**
   * <pre>
   * Cluster / connection id this request targets.
   * </pre>
   *
   * <code>string id = 1;</code>
   * @return The id.
   */
  String getId();
  /**
   * <pre>
   * Cluster / connection id this request targets.
   * </pre>
   *
   * <code>string id = 1;</code>
   * @return The bytes for id.
   */
  com.google.protobuf.ByteString
      getIdBytes();

  /**
   * <code>string name = 2;</code>
   * @return The name.
   */
  String getName();
  /**
   * <code>string name = 2;</code>
   * @return The bytes for name.
   */
  com.google.protobuf.ByteString
      getNameBytes();

  /**
   * <code>string bootstrap_servers = 3;</code>
   * @return The bootstrapServers.
   */
  String getBootstrapServers();
  /**
   * <code>string bootstrap_servers = 3;</code>
   * @return The bytes for bootstrapServers.
   */
  com.google.protobuf.ByteString
      getBootstrapServersBytes();

  /**
   * <code>string security_protocol = 4;</code>
   * @return The securityProtocol.
   */
  String getSecurityProtocol();
  /**
   * <code>string security_protocol = 4;</code>
   * @return The bytes for securityProtocol.
   */
  com.google.protobuf.ByteString
      getSecurityProtocolBytes();

  /**
   * <code>string sasl_mechanism = 5;</code>
   * @return The saslMechanism.
   */
  String getSaslMechanism();
  /**
   * <code>string sasl_mechanism = 5;</code>
   * @return The bytes for saslMechanism.
   */
  com.google.protobuf.ByteString
      getSaslMechanismBytes();

  /**
   * <code>string sasl_username = 6;</code>
   * @return The saslUsername.
   */
  String getSaslUsername();
  /**
   * <code>string sasl_username = 6;</code>
   * @return The bytes for saslUsername.
   */
  com.google.protobuf.ByteString
      getSaslUsernameBytes();

  /**
   * <code>string sasl_password = 7;</code>
   * @return The saslPassword.
   */
  String getSaslPassword();
  /**
   * <code>string sasl_password = 7;</code>
   * @return The bytes for saslPassword.
   */
  com.google.protobuf.ByteString
      getSaslPasswordBytes();

  // ---- OAuth fields ----

  /**
   * <code>string oauth_token_endpoint = 8;</code>
   * @return The oauthTokenEndpoint.
   */
  String getOauthTokenEndpoint();
  /**
   * <code>string oauth_token_endpoint = 8;</code>
   * @return The bytes for oauthTokenEndpoint.
   */
  com.google.protobuf.ByteString
      getOauthTokenEndpointBytes();

  /**
   * <code>string oauth_client_id = 9;</code>
   * @return The oauthClientId.
   */
  String getOauthClientId();
  /**
   * <code>string oauth_client_id = 9;</code>
   * @return The bytes for oauthClientId.
   */
  com.google.protobuf.ByteString
      getOauthClientIdBytes();

  /**
   * <code>string oauth_client_secret = 10;</code>
   * @return The oauthClientSecret.
   */
  String getOauthClientSecret();
  /**
   * <code>string oauth_client_secret = 10;</code>
   * @return The bytes for oauthClientSecret.
   */
  com.google.protobuf.ByteString
      getOauthClientSecretBytes();

  /**
   * <code>string oauth_scope = 11;</code>
   * @return The oauthScope.
   */
  String getOauthScope();
  /**
   * <code>string oauth_scope = 11;</code>
   * @return The bytes for oauthScope.
   */
  com.google.protobuf.ByteString
      getOauthScopeBytes();

  // ---- SSL fields ----

  /**
   * <code>string ssl_truststore_location = 12;</code>
   * @return The sslTruststoreLocation.
   */
  String getSslTruststoreLocation();
  /**
   * <code>string ssl_truststore_location = 12;</code>
   * @return The bytes for sslTruststoreLocation.
   */
  com.google.protobuf.ByteString
      getSslTruststoreLocationBytes();

  /**
   * <code>string ssl_truststore_password = 13;</code>
   * @return The sslTruststorePassword.
   */
  String getSslTruststorePassword();
  /**
   * <code>string ssl_truststore_password = 13;</code>
   * @return The bytes for sslTruststorePassword.
   */
  com.google.protobuf.ByteString
      getSslTruststorePasswordBytes();

  /**
   * <code>string ssl_keystore_location = 14;</code>
   * @return The sslKeystoreLocation.
   */
  String getSslKeystoreLocation();
  /**
   * <code>string ssl_keystore_location = 14;</code>
   * @return The bytes for sslKeystoreLocation.
   */
  com.google.protobuf.ByteString
      getSslKeystoreLocationBytes();

  /**
   * <code>string ssl_keystore_password = 15;</code>
   * @return The sslKeystorePassword.
   */
  String getSslKeystorePassword();
  /**
   * <code>string ssl_keystore_password = 15;</code>
   * @return The bytes for sslKeystorePassword.
   */
  com.google.protobuf.ByteString
      getSslKeystorePasswordBytes();

  /**
   * <code>string ssl_key_password = 16;</code>
   * @return The sslKeyPassword.
   */
  String getSslKeyPassword();
  /**
   * <code>string ssl_key_password = 16;</code>
   * @return The bytes for sslKeyPassword.
   */
  com.google.protobuf.ByteString
      getSslKeyPasswordBytes();

  /**
   * <pre>
   * JMX endpoint for cluster metrics ops.
   * Example: "service:jmx:rmi:///jndi/rmi://broker:9999/jmxrmi"
   * </pre>
   *
   * <code>string jmx_url = 17;</code>
   * @return The jmxUrl.
   */
  String getJmxUrl();
  /**
   * <pre>
   * JMX endpoint for cluster metrics ops.
   * Example: "service:jmx:rmi:///jndi/rmi://broker:9999/jmxrmi"
   * </pre>
   *
   * <code>string jmx_url = 17;</code>
   * @return The bytes for jmxUrl.
   */
  com.google.protobuf.ByteString
      getJmxUrlBytes();
}
