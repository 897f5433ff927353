// The native bridge behind com.brariria.rtc.Rtc: one global manager of pion
// peer connections, called through JNI. Every peer's events wait in one queue
// that poll drains oldest first.
package main

/*
#include <jni.h>
#include <stdlib.h>
static const char *str(JNIEnv *e, jstring s) { return (*e)->GetStringUTFChars(e, s, 0); }
static void unstr(JNIEnv *e, jstring s, const char *c) { (*e)->ReleaseStringUTFChars(e, s, c); }
static jstring jstr(JNIEnv *e, const char *c) { return (*e)->NewStringUTF(e, c); }
static jsize alen(JNIEnv *e, jbyteArray a) { return (*e)->GetArrayLength(e, a); }
static void *elems(JNIEnv *e, jbyteArray a) { return (*e)->GetByteArrayElements(e, a, 0); }
static void release(JNIEnv *e, jbyteArray a, void *p) { (*e)->ReleaseByteArrayElements(e, a, p, JNI_ABORT); }
static jbyteArray bytes(JNIEnv *e, void *p, jsize n) {
	jbyteArray a = (*e)->NewByteArray(e, n);
	(*e)->SetByteArrayRegion(e, a, 0, n, p);
	return a;
}
*/
import "C"

import (
	"encoding/binary"
	"strings"
	"sync"
	"time"
	"unsafe"

	"github.com/pion/webrtc"
)

// Event types, as in Rtc.kt.
const (
	description = 1
	open        = 2
	message     = 3
	closed      = 4
)

type peer struct {
	pc *webrtc.PeerConnection
	dc *webrtc.DataChannel
}

var (
	mu     sync.Mutex
	peers  map[int32]*peer
	last   int32
	events chan []byte
)

func main() {}

func gostr(env *C.JNIEnv, s C.jstring) string {
	c := C.str(env, s)
	defer C.unstr(env, s, c)
	return C.GoString(c)
}

func jbool(b bool) C.jboolean {
	if b {
		return 1
	}
	return 0
}

// get returns a copy of the peer, so its fields can be read without the lock.
func get(id C.jint) (peer, bool) {
	mu.Lock()
	defer mu.Unlock()
	p := peers[int32(id)]
	if p == nil {
		return peer{}, false
	}
	return *p, true
}

func emit(kind byte, id int32, payload []byte) {
	e := []byte{kind, 0, 0, 0, 0}
	binary.BigEndian.PutUint32(e[1:], uint32(id))
	events <- append(e, payload...)
}

//export Java_com_brariria_rtc_Rtc_init
func Java_com_brariria_rtc_Rtc_init(env *C.JNIEnv, cls C.jclass) {
	mu.Lock()
	defer mu.Unlock()
	if peers == nil {
		peers = map[int32]*peer{}
		events = make(chan []byte, 1<<16)
	}
}

//export Java_com_brariria_rtc_Rtc_create
func Java_com_brariria_rtc_Rtc_create(env *C.JNIEnv, cls C.jclass, ice C.jstring) C.jint {
	var config webrtc.Configuration
	for _, url := range strings.Split(gostr(env, ice), "\n") {
		if url != "" {
			config.ICEServers = append(config.ICEServers, webrtc.ICEServer{URLs: []string{url}})
		}
	}
	pc, err := webrtc.NewPeerConnection(config)
	if err != nil {
		return -1
	}
	mu.Lock()
	last++
	id := last
	peers[id] = &peer{pc: pc}
	mu.Unlock()
	pc.OnICECandidate(func(c *webrtc.ICECandidate) {
		if c == nil {
			emit(description, id, []byte(pc.LocalDescription().SDP))
		}
	})
	pc.OnDataChannel(func(dc *webrtc.DataChannel) {
		mu.Lock()
		if p := peers[id]; p != nil {
			p.dc = dc
		}
		mu.Unlock()
		dc.OnOpen(func() { emit(open, id, nil) })
		dc.OnMessage(func(m webrtc.DataChannelMessage) { emit(message, id, m.Data) })
		dc.OnClose(func() { emit(closed, id, nil) })
	})
	pc.OnConnectionStateChange(func(s webrtc.PeerConnectionState) {
		if s == webrtc.PeerConnectionStateFailed || s == webrtc.PeerConnectionStateClosed {
			emit(closed, id, nil)
		}
	})
	return C.jint(id)
}

//export Java_com_brariria_rtc_Rtc_offer
func Java_com_brariria_rtc_Rtc_offer(env *C.JNIEnv, cls C.jclass, id C.jint, sdp C.jstring) C.jboolean {
	p, ok := get(id)
	if !ok || p.pc.SetRemoteDescription(webrtc.SessionDescription{Type: webrtc.SDPTypeOffer, SDP: gostr(env, sdp)}) != nil {
		return 0
	}
	answer, err := p.pc.CreateAnswer(nil)
	return jbool(err == nil && p.pc.SetLocalDescription(answer) == nil)
}

//export Java_com_brariria_rtc_Rtc_localDescription
func Java_com_brariria_rtc_Rtc_localDescription(env *C.JNIEnv, cls C.jclass, id C.jint) C.jstring {
	p, ok := get(id)
	if !ok {
		return 0
	}
	d := p.pc.LocalDescription()
	if d == nil {
		return 0
	}
	c := C.CString(d.SDP)
	defer C.free(unsafe.Pointer(c))
	return C.jstr(env, c)
}

//export Java_com_brariria_rtc_Rtc_send
func Java_com_brariria_rtc_Rtc_send(env *C.JNIEnv, cls C.jclass, id C.jint, data C.jbyteArray) C.jboolean {
	p, ok := get(id)
	if !ok || p.dc == nil {
		return 0
	}
	e := C.elems(env, data)
	b := C.GoBytes(e, C.int(C.alen(env, data)))
	C.release(env, data, e)
	return jbool(p.dc.Send(b) == nil)
}

//export Java_com_brariria_rtc_Rtc_close
func Java_com_brariria_rtc_Rtc_close(env *C.JNIEnv, cls C.jclass, id C.jint) {
	mu.Lock()
	p := peers[int32(id)]
	delete(peers, int32(id))
	mu.Unlock()
	if p != nil {
		p.pc.Close()
	}
}

//export Java_com_brariria_rtc_Rtc_poll
func Java_com_brariria_rtc_Rtc_poll(env *C.JNIEnv, cls C.jclass, timeoutMs C.jint) C.jbyteArray {
	select {
	case e := <-events:
		return C.bytes(env, unsafe.Pointer(&e[0]), C.jsize(len(e)))
	case <-time.After(time.Duration(timeoutMs) * time.Millisecond):
		return 0
	}
}
