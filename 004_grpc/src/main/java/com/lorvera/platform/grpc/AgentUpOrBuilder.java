package com.lorvera.platform.grpc;

import com.google.protobuf.MessageOrBuilder;

public interface AgentUpOrBuilder extends
    // @@protoc_insertion_point(interface_extends:lorvera.agent.v1.AgentUp)
    MessageOrBuilder {

  /**
   * <pre>
   * Agent -> server (registration).
   * </pre>
   *
   * <code>.lorvera.agent.v1.Register register = 1;</code>
   * @return Whether the register field is set.
   */
  boolean hasRegister();
  /**
   * <pre>
   * Agent -> server (registration).
   * </pre>
   *
   * <code>.lorvera.agent.v1.Register register = 1;</code>
   * @return The register.
   */
  Register getRegister();
  /**
   * <pre>
   * Agent -> server (registration).
   * </pre>
   *
   * <code>.lorvera.agent.v1.Register register = 1;</code>
   */
  RegisterOrBuilder getRegisterOrBuilder();

  /**
   * <pre>
   * Agent -> server (periodic liveness).
   * </pre>
   *
   * <code>.lorvera.agent.v1.Heartbeat heartbeat = 2;</code>
   * @return Whether the heartbeat field is set.
   */
  boolean hasHeartbeat();
  /**
   * <pre>
   * Agent -> server (periodic liveness).
   * </pre>
   *
   * <code>.lorvera.agent.v1.Heartbeat heartbeat = 2;</code>
   * @return The heartbeat.
   */
  Heartbeat getHeartbeat();
  /**
   * <pre>
   * Agent -> server (periodic liveness).
   * </pre>
   *
   * <code>.lorvera.agent.v1.Heartbeat heartbeat = 2;</code>
   */
  HeartbeatOrBuilder getHeartbeatOrBuilder();

  /**
   * <pre>
   * Agent -> server (status of a command).
   * </pre>
   *
   * <code>.lorvera.agent.v1.CommandStatus status = 3;</code>
   * @return Whether the status field is set.
   */
  boolean hasStatus();
  /**
   * <pre>
   * Agent -> server (status of a command).
   * </pre>
   *
   * <code>.lorvera.agent.v1.CommandStatus status = 3;</code>
   * @return The status.
   */
  CommandStatus getStatus();
  /**
   * <pre>
   * Agent -> server (status of a command).
   * </pre>
   *
   * <code>.lorvera.agent.v1.CommandStatus status = 3;</code>
   */
  CommandStatusOrBuilder getStatusOrBuilder();

  public AgentUp.KindCase getKindCase();
}
