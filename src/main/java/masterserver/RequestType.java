/*
 * Message types exchanged with the master server and its cleanup probe.
 */
package masterserver;

public enum RequestType {

    RetrieveServerList,
    PublishServer, RetractServer, JoinServer, LeaveServer,
    AreYouStillAlive, YesIAmStillAlive  //cleanup messages
}
