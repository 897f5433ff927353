// Stand-in for a browser guest of the host library: offers one WebRTC data
// channel through the signalling server, sends each -send item as a binary
// frame once it opens, prints every frame from the host on a line, and leaves
// after -expect frames.
package main

import (
	"flag"
	"fmt"
	"os"
	"strings"
	"time"

	"github.com/gorilla/websocket"
	"github.com/pion/webrtc"
)

func fail(v ...interface{}) {
	fmt.Fprintln(os.Stderr, append([]interface{}{"guest:"}, v...)...)
	os.Exit(1)
}

func main() {
	url := flag.String("url", "", "signalling URL with role=guest")
	send := flag.String("send", "", "frames to send, comma-separated")
	expect := flag.Int("expect", 0, "frames to wait for before leaving")
	flag.Parse()
	ws, _, err := websocket.DefaultDialer.Dial(*url, nil)
	if err != nil {
		fail(err)
	}
	var s webrtc.SettingEngine
	s.SetIncludeLoopbackCandidate(true)
	s.SetInterfaceFilter(func(name string) bool { return name == "lo" })
	pc, err := webrtc.NewAPI(webrtc.WithSettingEngine(s)).NewPeerConnection(webrtc.Configuration{})
	if err != nil {
		fail(err)
	}
	dc, err := pc.CreateDataChannel("tessera", nil)
	if err != nil {
		fail(err)
	}
	done := make(chan struct{})
	got := 0
	dc.OnOpen(func() {
		for _, item := range strings.Split(*send, ",") {
			if item != "" {
				dc.Send([]byte(item))
			}
		}
		if *expect == 0 {
			close(done)
		}
	})
	dc.OnMessage(func(m webrtc.DataChannelMessage) {
		fmt.Println(string(m.Data))
		if got++; got == *expect {
			close(done)
		}
	})
	gathered := webrtc.GatheringCompletePromise(pc)
	offer, err := pc.CreateOffer(nil)
	if err == nil {
		err = pc.SetLocalDescription(offer)
	}
	if err != nil {
		fail(err)
	}
	<-gathered
	ws.WriteJSON(map[string]string{"type": "offer", "sdp": pc.LocalDescription().SDP})
	go func() {
		var m struct{ Type, SDP string }
		for ws.ReadJSON(&m) == nil {
			if m.Type == "answer" {
				pc.SetRemoteDescription(webrtc.SessionDescription{Type: webrtc.SDPTypeAnswer, SDP: m.SDP})
			}
		}
	}()
	select {
	case <-done:
	case <-time.After(20 * time.Second):
		fail("timed out")
	}
	pc.Close()
	ws.Close()
}
